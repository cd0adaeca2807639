/*
 * Gives the Midalor scripts their category, a license-aware label and access to the composition's
 * persisted model file and base model. Subclasses supply the label and run. They narrow
 * isActivable while still calling this version, so the label stays current.
 */
package midalor.ui.scripts;

import autosar3x.swcomponent.composition.CompositionType;

import com.geensoft.ab.simulink30.gpmodeller.functional_layer.GMUtil;
import com.geensys.ab.licensing.AutosarBuilderLicenseManagement;
import com.geensys.ecl.pluglet.scripting.context.ActionScriptContext;
import com.geensys.ecl.pluglet.scripting.iscript.IActionScript;

import midalor.ui.MidalorActions;

/**
 * Base for scripts in the "Midalor" category. The label is reset on every activation check, so
 * the "(no license)" suffix follows the current license state.
 */
public abstract class AbstractMidalorScript implements IActionScript {

	protected MidalorActions midalorToGPModel = new MidalorActions();

	/**
	 * Script label
	 */
	public abstract String getLabel();


	protected boolean licenseOk()
	{
		// Reads the checkout flag of the SIMULINK token on each call, so the answer can change
		// between calls.
		return AutosarBuilderLicenseManagement.getDefault().getToken("SIMULINK").checkout;
	}


	//~ Implemented capability(s)

	public void initialize(ActionScriptContext sc)
	{
		setLabel(sc);
		sc.setCategory("Midalor");
	}

	protected void setLabel(ActionScriptContext sc)
	{
		if (licenseOk())
		{
			sc.setLabel(getLabel());
		}
		else
		{
			sc.setLabel(getLabel() + " (no license)");
		}
	}

	public boolean isActivable(ActionScriptContext sc)
	{
		setLabel(sc);
		// The license does not block activation here; both subclasses check it again in run.
		return true;
	}

	public void release(ActionScriptContext sc)
	{
	}

	//~ Protected methods ---------------------------------------------------------------------------------------------

	protected String getSubSystem(CompositionType subject)
	{
		return GMUtil.getPersistanceInfo(subject, "_mdl");
	}

	protected String getModelFile(CompositionType subject)
	{
		return GMUtil.getPersistanceInfo(subject, "_mdlFile");
	}
	
	protected boolean okModelFile(CompositionType subject)
	{
		String file = getModelFile(subject);
		// The suffix test is case-sensitive: "a.mo" passes, while "a.MO" and a null file fail.
		if(file != null && file.endsWith(".mo"))
			return true;
		else
			return false;
	}
}
