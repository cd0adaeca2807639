/*
 * Asks for a model file, seeded with the one already stored on the selected composition, and hands
 * it to openMidalor with no base model.
 */
package midalor.ui.scripts;

import autosar3x.swcomponent.composition.CompositionType;

import com.geensys.ecl.pluglet.scripting.context.ActionScriptContext;

public class AttachAction extends AbstractMidalorScript {

	public String getLabel()
	{
		return "Attach Diagram...";
	}

	@Override
	public boolean run(ActionScriptContext sc)
	{
		if (!licenseOk() || !isActivable(sc))
		{
			return false;
		}

		try
		{
			CompositionType subject = (CompositionType) sc.getSelection();
			String midalorFile = sc.getSelection() instanceof CompositionType ? getModelFile(subject) : null;
			// When the query yields null nothing is opened, but run still returns true; any
			// exception from the query or the open returns false.
			midalorFile = midalorToGPModel.queryMidalorFileToImport(midalorFile);
			if (midalorFile != null)
				midalorToGPModel.openMidalor(subject, midalorFile, null, true, null);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	@Override
	public boolean isActivable(ActionScriptContext sc)
	{
		if (super.isActivable(sc))
		{
			if (sc.getSelection() instanceof CompositionType)
			{
				return true;
			}
		}
		return false;
	}

}
