/*
 * Hands a selected composition's stored model file and base model to openMidalor, and is offered
 * only when both values are stored.
 */
package midalor.ui.scripts;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import autosar3x.swcomponent.composition.CompositionType;

import com.geensoft.ab.simulink30.gpmodeller.functional_layer.GMUtil;
import com.geensys.ecl.pluglet.scripting.context.ActionScriptContext;

public class OpenAction extends AbstractMidalorScript {

	public String getLabel()
	{
		return "Open Diagram";
	}

	@Override
	public boolean run(ActionScriptContext sc)
	{
		if(!licenseOk())
			return false;
		
		if (!selectionOk(sc))
		{
			return false;
		}
		
		// The cast holds because selectionOk has already checked the selection type.
		openDiagram((CompositionType)sc.getSelection());
		return true;
	}

	public void openDiagram(CompositionType subject)
	{
		String fic = getModelFile(subject);
		String sub = getSubSystem(subject);
		if (fic != null && sub != null)
		{
			try
			{
				// Exceptions are caught here with no trace, and run returns true either way.
				midalorToGPModel.openMidalor(subject, fic, sub, false, subject);
			}
			catch (Exception e)
			{
			}
		}
	}

	protected boolean selectionOk(ActionScriptContext sc)
	{
		if (sc.selectionMatches(CompositionType.class))
		{
			Identifiable subject = (Identifiable)sc.getSelection();
			// Reads the same keys as getModelFile and getSubSystem; unlike okModelFile, it does
			// not check the file's extension.
			String file = GMUtil.getPersistanceInfo(subject, "_mdlFile");
			String model = GMUtil.getPersistanceInfo(subject, "_mdl");
			if(file != null && model != null)
				return true;
			else
				return false;
		}
		else
		{
			return false;
		}
	}

	@Override
	public boolean isActivable(ActionScriptContext sc)
	{
		if (super.isActivable(sc))
		{
			if (selectionOk(sc))
			{
				return true;
			}
		}
		return false;
	}

}
