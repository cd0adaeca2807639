/*
 * Builds the editor section that links a composition to a Midalor file: a read-only file field
 * with a Browse action, and a base model field, each with a hyperlink label. The file label passes
 * both field values to openMidalor. Browse picks a file, attaches it and reloads the fields. The
 * base model label lets the user pick a model class from the chosen file. refreshFields fills both
 * fields from the subject's "_mdlFile" and "_mdl" persistence values, and updateModel writes
 * nothing back.
 */
package midalor.ui;

import autosar3x.swcomponent.composition.CompositionType;

import com.geensoft.ab.simulink30.gpmodeller.functional_layer.GMUtil;
import com.geensoft.midalor.model.MBaseClass;
import com.geensys.eclipse.dialogs.CompositeField;
import com.geensys.eclipse.dialogs.HyperLinkFieldLabel;
import com.geensys.eclipse.dialogs.IField;
import com.geensys.eclipse.dialogs.TextField;
import com.geensys.eclipse.dialogs.controllers.FieldGroupController;
import com.geensys.swt.actions.Action;

import java.io.File;

import midalor.MidalorConfiguration;

public class MidalorSection
		extends FieldGroupController<CompositionType> {

	/** _mdlFile */
    TextField midalorFileName;

    /** _mdl */
    TextField subSystem;

	MidalorActions midalorToGPModel = new MidalorActions();


	public CompositeField createFields()
	{
		midalorFileName = new TextField(".mo file", "");
		midalorFileName.setReadOnly(true);
		midalorFileName.setFieldLabel(new HyperLinkFieldLabel()
		{
			public void hyperlinkSelected(String href)
			{
				String fic = midalorFileName.getValue();
				try
				{
					// Uses the values shown in the fields, not the persisted ones, so an unsaved
					// base model choice is what gets passed.
					midalorToGPModel.openMidalor(MidalorSection.this.subject, fic, subSystem.getValue(), false, MidalorSection.this.subject);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});

		midalorFileName.setActionExecuter(getActionExecuter());

		midalorFileName.addAction(new Action.Stub("Browse") {
			public void run()
			{
				String midalorFile = GMUtil.getPersistanceInfo(subject, "_mdlFile");
				// The stored file, possibly null, seeds the query; a null result skips the attach.
				midalorFile = midalorToGPModel.queryMidalorFileToImport(midalorFile);

				if (midalorFile != null)
				{
					try
					{
						midalorToGPModel.openMidalor(subject, midalorFile, null, true, null);
						// The file field is read-only, so re-reading both persisted values is how
						// its text changes after an attach.
						refreshFields();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}

			public int getExecutionModel()
			{
				return 1;
			}
		});

		subSystem = new TextField("Base Model", "");
		subSystem.setFieldLabel(new HyperLinkFieldLabel() {
			public void hyperlinkSelected(String href)
			{
				String fic = midalorFileName.getValue();
				try
				{
					MBaseClass m = midalorToGPModel.selectModel(new File(fic), 
							MidalorConfiguration.getInstance().getCurrentlib()); 
					
					// The field changes only when a model with a non-null name comes back; a null
					// or unnamed result leaves it as it was.
					if(m != null)
					{
						if(m.getName() != null)
						{
								subSystem.setValue(m.getQualifiedName());
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});

		return new CompositeField("", new IField[] { midalorFileName, subSystem });

	}

	public void refreshFields()
	{
		midalorFileName.setValue(GMUtil.getPersistanceInfo(subject, "_mdlFile"));
		subSystem.setValue(GMUtil.getPersistanceInfo(subject, "_mdl"));
	}

	/**
	 * Every branch returns false, so no field edit is written to the subject.
	 */
	public boolean updateModel(IField field)
	{
		if (field == midalorFileName)
		{
			return false;
		}
		else if (field == subSystem)
		{
			return false;
		}
		else
		{
			return false;
		}
	}

}
