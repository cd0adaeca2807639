/*
 * Lets the user pick a .mo file and one model class in it, converts that class into a GMModel and
 * opens it in the editor on an AUTOSAR composition. queryMidalorFileToImport returns the path,
 * which openMidalor then takes. openMidalor loads the file as the configuration's current library,
 * and selectModel asks for a class from it. The chosen class is read into a gmmodel, transformed
 * by Adaptator and, on update, recorded as persistence info on the composition.
 */
package midalor.ui;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import autosar3x.swcomponent.composition.CompositionType;

import com.geensoft.ab.simulink30.gpmodeller.GMModel;
import com.geensoft.ab.simulink30.gpmodeller.GpmodellerFactory;
import com.geensoft.ab.simulink30.gpmodeller.functional_layer.GMUtil;
import com.geensoft.midalor.diagrams.MidalorDiagram;
import com.geensoft.midalor.model.MBaseClass;
import com.geensoft.midalor.transfo.MidalorLib;

import java.io.File;
import java.util.List;

import midalor.MidalorConfiguration;
import midalor.internal.Activator;
import midalor.transformation.Adaptator;
import midalor.ui.editor.ABMidalorEditor;
import midalor.ui.editor.MoEditorInput;

import midalor2gmmodel.MidalorToGMModel;

import org.artop.aal.common.resource.AutosarURIFactory;
import org.artop.ecl.emf.util.WorkspaceEditingDomainUtil;
import org.artop.ecl.platform.util.PlatformLogUtil;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ListSelectionDialog;

public class MidalorActions
{		
	GpmodellerFactory factory= new GpmodellerFactory();
	public GMModel openMidalor(CompositionType current, String midalorFile, String modelName, boolean updateModel, Identifiable initiator)
	{
		GMModel model= null;
		try
		{
			File midalorLibFile= new File(midalorFile);
			MidalorLib lib = MidalorConfiguration.getInstance().loadCurrentLib(midalorLibFile);
			// A cancelled or empty selection returns null before anything is read or stored.
			MBaseClass baseClass= selectModel(midalorLibFile, lib);
			if (baseClass == null)
				return null;
			
			// The class is read again by qualified name from the file's directory, not taken from
			// the loaded library.
			gmmodel.GMModel midalorModel= MidalorToGMModel.readClass(midalorLibFile.getParent(), baseClass.getQualifiedName());
			Adaptator adaptator= new Adaptator();
			
			 model= adaptator.transform(midalorModel);
			
			MidalorDiagram compoDiag = new MidalorDiagram(lib);
			compoDiag.setModel(baseClass);
			compoDiag.build();
			
			// "_mdlFile" and "_mdl" are written only on update and when current differs from initiator.
			// Populator later reads "_mdlFile" back to find the model file; Open Diagram and the
			// section's Base Model read "_mdl".
			if (updateModel && current != initiator )
			{
				GMUtil.setPersistanceInfo(current, "_mdlFile", midalorFile);
				GMUtil.setPersistanceInfo(current,"_topLevelRef", AutosarURIFactory.getAbsoluteQualifiedName(current));
				GMUtil.setPersistanceInfo(current, "_mdl", baseClass.getQualifiedName());
			}
			
			IWorkbenchPage page= PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			// The editor input bundles the transformed model, the composition and the chosen
			// class.
			MoEditorInput input= new MoEditorInput(model, current,baseClass);
				
			WorkspaceEditingDomainUtil.getEditingDomain(current);			
			ABMidalorEditor editor= (ABMidalorEditor) page.openEditor(input, "com.autosarbuilder.midalor.editor30");
			if (editor.getEditorInput() != input)
			{
				page.closeEditor(editor, false); // an editor with another input was returned: reopen it
				editor= (ABMidalorEditor) page.openEditor(input, "com.autosarbuilder.midalor.editor30");
			}
			// The editor gets the transformed model and the composition after it is opened or
			// reopened.
			editor.setModelComposition(model, current);

		}
		catch (Throwable e)
		{
			// Any failure is logged and swallowed. The model built so far is still returned, so a
			// failure after the transform returns a model even though no editor shows it.
			PlatformLogUtil.logAsError(Activator.getPlugin(), e);
		}

		return model;
	}
	
	public MBaseClass selectModel(File file, MidalorLib lib)
	{
		// Only classes the library factory finds in this file are offered, each listed by its
		// qualified name.
		List<MBaseClass> classes= lib.getBaseClasses(MidalorConfiguration.getInstance().getLibFactory().findModels(file));
		ListSelectionDialog dialog= new ListSelectionDialog(null, classes, new ArrayContentProvider(), new LabelProvider() {
			public String getText(Object element)
			{
				if (element instanceof MBaseClass)
					return ((MBaseClass)element).getQualifiedName();
				return super.getText(element);
			}
		}, "Choose a model...");
		MBaseClass baseClass= null;

		if (dialog.open() == Window.OK)
		{
			Object[] result= dialog.getResult();
			// Only the first checked entry is used, even when several are checked.
			if (result.length > 0)
				baseClass= (MBaseClass)result[0];
		}
		return baseClass;
	}
	
	public String queryMidalorFileToImport(String midalorFile)
	{
		Shell shell= new Shell();
		FileDialog dialog= new FileDialog(shell, SWT.OPEN);
		dialog.setText("Selectionner le fichier Midalor...");
		if (midalorFile == null)
		{
			dialog.setFilterPath("C:/");
		}
		else
		{
			// Only a backslash splits folder from name: "D:\m\lib.mo" gives start folder "D:\m"
			// and file name "lib.mo", while a path with only forward slashes falls back to "C:/".
			int i= midalorFile.lastIndexOf('\\');
			if (i < 0)
			{
				dialog.setFilterPath("C:/");
			}
			else
			{
				String p= midalorFile.substring(0, i);
				dialog.setFilterPath(p);
				dialog.setFileName(midalorFile.substring(i+1));
			}
		}
		String[] filterExt = { "*.mo" };
        dialog.setFilterExtensions(filterExt);
		String selectedFile= dialog.open();
		// The temporary shell is disposed only after the dialog has closed.
		shell.dispose();
		
		if (selectedFile == null)
			throw new OperationCanceledException("Aucun fichier Midalor n'a été sélectionné");

		return selectedFile;
	}
	
	

	

}
