/*
 * Covers attaching a model to the host composition, reopening it through OpenAction, choosing
 * another base model in MidalorSection, cancelling the chooser, reloading the library, and the
 * script actions without a licence. Each test writes its own library and starts with no editors
 * open. The composition records the attachment under the persistence keys "_mdlFile" (the .mo
 * path), "_mdl" (the qualified class) and "_topLevelRef".
 */
package midalor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import autosar3x.swcomponent.composition.CompositionType;

import com.geensoft.ab.simulink30.gpmodeller.functional_layer.GMUtil;
import com.geensoft.midalor.transfo.MidalorLib;
import com.geensys.ecl.pluglet.scripting.context.ActionScriptContext;

import java.io.File;

import midalor.MidalorConfiguration;

import midalor.tests.Workbench;
import midalor.ui.editor.ABMidalorEditor;
import midalor.ui.editor.MoEditorInput;
import midalor.ui.scripts.AttachAction;
import midalor.ui.scripts.OpenAction;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * Attach a model to the composition, reopen it, pick another base model.
 */
public class MidalorActionsTest
{
	private String mo;

	@Before
	public void newLibrary() throws Exception
	{
		mo = Workbench.writeLibrary();
		page().closeAllEditors(false);
	}

	private static IWorkbenchPage page()
	{
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	private static String name(ABMidalorEditor editor)
	{
		// Reads the qualified name of the class the editor was opened on from its input.
		return ((MoEditorInput) editor.getEditorInput()).getBaseClass().getQualifiedName();
	}

	@Test
	public void attachOpensTheEditorAndStoresTheModel() throws Exception
	{
		ABMidalorEditor editor = Workbench.attach(mo, "Lib.Plant");

		assertEquals("Lib.Plant", name(editor));
		CompositionType compo = Workbench.composition();
		assertEquals(mo, GMUtil.getPersistanceInfo(compo, "_mdlFile"));
		assertEquals("Lib.Plant", GMUtil.getPersistanceInfo(compo, "_mdl"));
		assertNotNull(GMUtil.getPersistanceInfo(compo, "_topLevelRef"));
		// Attaching also leaves the plug-in bundle active.
		assertEquals(Bundle.ACTIVE, Platform.getBundle("com.autosarbuilder.midalor").getState());
	}

	@Test
	public void openDiagramReopensTheStoredModel() throws Exception
	{
		Workbench.attach(mo, "Lib.Plant");
		page().closeAllEditors(false);

		// openDiagram shows the chooser again, so an answer must be armed before it is called.
		Workbench.answerChooser("Lib.Plant");
		new OpenAction().openDiagram(Workbench.composition());

		assertEquals("Lib.Plant", name((ABMidalorEditor) page().getActiveEditor()));
	}

	@Test
	public void baseModelLinkShowsTheChosenClassWithoutStoringIt() throws Exception
	{
		Workbench.attach(mo, "Lib.Plant");
		MidalorSection section = new MidalorSection();
		section.setSubject(Workbench.composition());
		// The section's widgets are built on a standalone shell, which is disposed at the end of
		// the test.
		Shell shell = new Shell();
		section.createFields().createWidgets(shell);
		section.refreshFields();

		Workbench.answerChooser("Lib.Stage");
		link(shell, "Base Model").notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());

		// The section shows the newly chosen class while the composition still stores Lib.Plant,
		// so choosing a base model does not persist it.
		assertEquals("Lib.Stage", section.subSystem.getValue());
		assertEquals("Lib.Plant", GMUtil.getPersistanceInfo(Workbench.composition(), "_mdl"));
		shell.dispose();
	}

	/**
	 * Returns the first Link, depth first, whose text contains the label; null when there is none.
	 */
	private static Link link(Control control, String label)
	{
		if (control instanceof Link && ((Link) control).getText().contains(label))
			return (Link) control;
		if (control instanceof org.eclipse.swt.widgets.Composite)
			for (Control child : ((org.eclipse.swt.widgets.Composite) control).getChildren())
				if (link(child, label) != null)
					return link(child, label);
		return null;
	}

	@Test
	public void cancelledChooserOpensAndStoresNothing() throws Exception
	{
		// A fresh composition that nothing has been stored on yet.
		CompositionType compo = new CompositionType();

		// A null answer makes the timer press Cancel.
		Workbench.answerChooser(null);

		// A cancelled chooser makes openMidalor return null and leaves the editor area and the
		// composition untouched.
		assertNull(new MidalorActions().openMidalor(compo, mo, null, true, null));
		assertNull(page().getActiveEditor());
		assertNull(GMUtil.getPersistanceInfo(compo, "_mdlFile"));
	}

	@Test
	public void loadingALibraryUnloadsThePreviousOne() throws Exception
	{
		MidalorLib first = MidalorConfiguration.getInstance().loadCurrentLib(new File(mo));
		MidalorLib second = MidalorConfiguration.getInstance().loadCurrentLib(new File(Workbench.writeLibrary()));

		// After the second load, the first library no longer resolves Lib.Plant, and only the
		// second one is current.
		assertNull(first.getBaseClass("Lib.Plant"));
		assertNotNull(second.getBaseClass("Lib.Plant"));
		assertSame(second, MidalorConfiguration.getInstance().getCurrentlib());
	}

	@Test
	public void scriptsRefuseWithoutLicenceAndOpenNeedsTheStoredModel()
	{
		CompositionType compo = new CompositionType();
		ActionScriptContext sc = new ActionScriptContext();
		AttachAction attach = new AttachAction();
		attach.initialize(sc);
		sc.setSelection(compo);

		// Without a licence the label says so, but the action stays activable on a composition
		// while run refuses and returns false.
		assertEquals("Attach Diagram... (no license)", sc.getLabel());
		assertEquals("Midalor", sc.getCategory());
		assertTrue(attach.isActivable(sc));
		assertFalse(attach.run(sc));

		OpenAction open = new OpenAction();
		// OpenAction only becomes activable once both "_mdlFile" and "_mdl" are stored; the file
		// alone is not enough.
		assertFalse(open.isActivable(sc));
		GMUtil.setPersistanceInfo(compo, "_mdlFile", mo);
		assertFalse(open.isActivable(sc));
		GMUtil.setPersistanceInfo(compo, "_mdl", "Lib.Plant");
		assertTrue(open.isActivable(sc));
		assertEquals("Open Diagram (no license)", sc.getLabel());
		assertFalse(open.run(sc));

		sc.setSelection("not a composition");
		// A selection that is not a composition makes attach inactive.
		assertFalse(attach.isActivable(sc));
	}
}
