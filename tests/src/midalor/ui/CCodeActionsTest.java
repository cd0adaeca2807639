/*
 * Exercises Generate C Code and Fill C Code on an editor opened for Lib.Plant. Before each test,
 * grp is flagged atomic and its inner st is flagged runnable, and then the translation runs, so
 * the editor holds a translator. generate() presses Generate C Code and returns grp_st.c from the
 * composition's project. populator() builds Fill C Code's job around that same translator, and the
 * tests compare the file, with its whitespace collapsed, before and after the job runs.
 */
package midalor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.geensoft.ab.simulink30.gpmodeller.GMInstance;
import com.geensoft.ab.simulink30.gpmodeller.GMModel;
import com.geensoft.ab.simulink30.gpmodeller.functional_layer.SimulinkTranslator;

import java.io.File;
import java.nio.file.Files;

import midalor.MidalorConfiguration;
import midalor.tests.Workbench;
import midalor.ui.editor.ABMidalorEditor;
import midalor.ui.editor.ABMidalorEditorTest;
import midalor.ui.editor.MoEditorInput;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.workspace.util.WorkspaceSynchronizer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Generate C Code and Fill C Code on the editor that attaching Lib.Plant opens, with grp (a Group)
 * marked atomic and its Stage st marked runnable, translated by Translate All's operation from behind its licence check.
 */
public class CCodeActionsTest
{
	private ABMidalorEditor editor;
	private SimulinkTranslator translator;

	@Before
	public void translate() throws Exception
	{
		editor = Workbench.attach(Workbench.writeLibrary(), "Lib.Plant");
		GMModel top = ((MoEditorInput) editor.getEditorInput()).getModel();
		// grp is looked up in the top model, but st lives inside grp's own model, so its flag is
		// set through getGmmodel().
		GMInstance grp = instance(top, "grp");
		grp.toggleAtomicFlag();
		instance(grp.getGmmodel(), "st").toggleRunnableFlag();
		// Requiring an OK status means every test starts from a successful translation rather than
		// from a cancelled one.
		assertEquals(Status.OK_STATUS, ABMidalorEditorTest.translateAll(editor));
		translator = editor.getTranslator();
		editor.refresh();
	}

	@After
	public void close()
	{
		// Passing false closes the editors without saving or prompting, so the next test starts
		// with no editor open.
		editor.getSite().getPage().closeAllEditors(false);
	}

	/**
	 * Returns the first instance with that name; an AssertionError carrying the name fails the
	 * test when none exists.
	 */
	private static GMInstance instance(GMModel model, String name)
	{
		for (GMInstance inst : model.getInstances())
			if (inst.getName().equals(name))
				return inst;
		throw new AssertionError(name);
	}

	/** Presses Generate C Code and returns the runnable's implementation file. */
	private IFile generate() throws Exception
	{
		// Fill C Code must be absent before generation, which proves that generate() is what makes
		// it appear.
		assertNull("Fill C Code needs implementations", Workbench.toolItem(editor.getSite().getShell(), "Fill C Code"));
		Workbench.toolItem(editor.getSite().getShell(), "Generate C Code").notifyListeners(SWT.Selection, new Event());
		// The implementation file is looked up at the root of the project that holds the
		// composition's resource.
		return WorkspaceSynchronizer.getFile(Workbench.composition().eResource()).getProject().getFile("grp_st.c");
	}

	/** Fill C Code's workspace job, as the action schedules it behind its licence check. */
	private CCodePopulateAction.Populator populator()
	{
		// The override hands the job the fixture's translator. The job is an inner class, so it is
		// created through this action instance with action.new.
		CCodePopulateAction action = new CCodePopulateAction("Fill C Code")
		{
			protected SimulinkTranslator getTranslator()
			{
				return translator;
			}
		};
		return action.new Populator(translator);
	}

	private static String read(File f) throws Exception
	{
		// Collapses every run of whitespace into one space so that assertions ignore layout; for
		// example, "void Stage(void)\n{\n}" becomes "void Stage(void) { }".
		return new String(Files.readAllBytes(f.toPath()), "UTF-8").replaceAll("\\s+", " ");
	}

	@Test
	public void translateAllLeavesTheTranslatorForGenerateCCode() throws Exception
	{
		assertNotNull(translator);
		assertNotNull(Workbench.toolItem(editor.getSite().getShell(), "Generate C Code"));
	}

	@Test
	public void generateCCodeWritesTheImplementationFiles() throws Exception
	{
		IFile impl = generate();

		String code = read(impl.getLocation().toFile());
		for (String tag : new String[] { "includes", "data", "types", "prototypes", "Methods" })
			assertTrue(tag, code.contains("/* Add your " + tag + " here */"));
		// The fresh skeleton has an empty body for the runnable named after st's class, Stage.
		assertTrue(code, code.contains("void Stage(void) { }"));
		assertNotNull(Workbench.toolItem(editor.getSite().getShell(), "Fill C Code"));
	}

	@Test
	public void fillCCodeRetargetsTheGeneratedCodeIntoThem() throws Exception
	{
		File impl = generate().getLocation().toFile();
		String skeleton = read(impl);

		// runInWorkspace runs the job on the test thread, so the file has been rewritten by the
		// time it returns.
		assertEquals(Status.OK_STATUS, populator().runInWorkspace(new NullProgressMonitor()));

		String code = read(impl);
		assertTrue(code, code.contains("void Stage(void) { VAR(Double, AUTOMATIC) u; VAR(Double, AUTOMATIC) y; if (first_time) {"
				+ " first_time = FALSE; init_Stage(&SELF_DATA); } u = Rte_IRead_st_u_u(); exec_Stage(&SELF_DATA, &u, &y);"
				+ " Rte_IWrite_st_y_y(y); }"));
		assertTrue(code.contains("STATIC FUNC(void, GRP_CODE) exec_Stage(P2VAR(Stage_data, AUTOMATIC , AUTOMATIC) self,"));
		assertTrue(code.contains("STATIC VAR(Stage_data, GRP_VAR_NOINIT) SELF_DATA;"));
		// The job keeps the skeleton as it was before filling in a sibling file with the ".back"
		// suffix.
		assertEquals(skeleton, read(new File(impl + ".back")));
	}

	@Test
	public void fillCCodeFailsBeforeInjectionWhenGenerationFails() throws Exception
	{
		File impl = generate().getLocation().toFile();
		assertEquals(Status.OK_STATUS, populator().runInWorkspace(new NullProgressMonitor()));
		String filled = read(impl);
		// the model's class is not in the current library: the serializer fails
		MidalorConfiguration.getInstance().loadCurrentLib(Files.createTempDirectory("empty").toFile());
		// Swapping in an empty library makes the second fill fail; the failure must surface as a
		// RuntimeException, and the file must still hold the first fill.
		try
		{
			populator().runInWorkspace(new NullProgressMonitor());
			fail("the job reported success");
		}
		catch (RuntimeException expected)
		{
		}
		assertEquals(filled, read(impl));
	}

	@Test
	public void fillCCodeRunsOnACompositionOutsideTheWorkspace() throws Exception
	{
		File impl = generate().getLocation().toFile();
		Resource resource = Workbench.composition().eResource();
		URI uri = resource.getURI();
		// Pointing the resource at a plain file URI next to the implementation takes the
		// composition out of the workspace. The finally block restores the URI, because later
		// tests reuse the same host composition.
		resource.setURI(URI.createFileURI(impl.getParent() + "/Composition.arxml"));
		try
		{
			assertEquals(Status.OK_STATUS, populator().runInWorkspace(new NullProgressMonitor()));
		}
		finally
		{
			resource.setURI(uri);
		}
		assertTrue(read(impl).contains("exec_Stage(&SELF_DATA, &u, &y);"));
	}
}
