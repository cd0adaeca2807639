/*
 * Checks the tree, diagram, flag toggles, zoom and tool bars of an editor opened on Lib.Plant,
 * reopening on Lib.Stage where ports are needed. Each test attaches before it runs and closes all
 * editors after. The helpers drive widgets by sending SWT events directly. They open the tree's
 * context menu through its Show event so that its items are rebuilt for the current selection.
 * They also read the private diagram controller by reflection. translateAll reproduces Translate
 * All's operation without its licence check and is also used by CCodeActionsTest.
 */
package midalor.ui.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.geensoft.ab.simulink30.gpmodeller.GMInstance;
import com.geensoft.ab.simulink30.gpmodeller.GMModel;
import com.geensoft.ab.simulink30.gpmodeller.GMObject;
import com.geensoft.ab.simulink30.gpmodeller.GMPort;
import com.geensoft.ab.simulink30.gpmodeller.functional_layer.SimulinkTranslator;
import com.geensoft.midalor.diagrams.MidalorDiagram;
import com.geensoft.midalor.model.MComponent;

import elorn.actions.Action;
import elorn.diagrams.DiagramController;
import elorn.diagrams.Element;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import midalor.tests.Workbench;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.workspace.AbstractEMFOperation;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The tree, diagram, flags, zoom and tool bars of the editor that attaching Lib.Plant opens: s1 (a
 * Stage), grp (a Group holding the Stage st) and out (a Gain, no subsystem); for ports on Lib.Stage (ports u, y; Gains g1, g2).
 */
public class ABMidalorEditorTest
{
	private ABMidalorEditor editor;

	@Before
	public void open() throws Exception
	{
		editor = Workbench.attach(Workbench.writeLibrary(), "Lib.Plant");
	}

	@After
	public void close()
	{
		editor.getSite().getPage().closeAllEditors(false);
	}

	@Test
	public void treeShowsSubsystemsAndSelectsTheirComponentsOnTheDiagram() throws Exception
	{
		List<String> roots = new ArrayList<String>();
		for (TreeItem item : tree().getItems())
			roots.add(item.getText());
		// out is a Gain with no subsystem, so only s1 and grp appear as roots.
		assertEquals(List.of("s1", "grp"), roots);

		select(instance(editor.topModel, "s1"));
		assertEquals("Lib.Plant", diagram().getModel().getQualifiedName());
		// Selecting s1 in the tree keeps the Plant diagram and selects the matching component on
		// it.
		assertEquals(List.of("s1"), selectedOnDiagram());

		// st lies in Group: the diagram switches to Group and selects it there
		select(instance(instance(editor.topModel, "grp").getGmmodel(), "st"));
		assertEquals("Lib.Group", diagram().getModel().getQualifiedName());
		assertEquals(List.of("st"), selectedOnDiagram());
	}

	@Test
	public void becomeTogglesFlipEverySelectedObjectAndDropTheTranslator() throws Exception
	{
		GMInstance s1 = instance(editor.topModel, "s1");
		GMInstance grp = instance(editor.topModel, "grp");
		// A made-up translator is given back to the editor before each toggle, so every toggle can
		// be seen dropping it.
		SimulinkTranslator translator = new SimulinkTranslator(editor.topModel, editor.compoAutosar);
		String[] labels = { "Become SoftwareComposition", "Become AtomicSoftwareComponent", "Become Runnable" };
		select(s1, grp);
		// Become Delegation only shows when ports are selected.
		assertNull("no port selected", menuItem("Become Delegation"));
		for (int i = 0; i < labels.length; i++)
		{
			editor.translator = translator;
			assertFalse(menuItem(labels[i]).getSelection());
			click(menuItem(labels[i]));
			for (GMInstance inst : List.of(s1, grp))
				assertTrue(labels[i], new boolean[] { inst.isComposition(), inst.isAtomic(), inst.isRunnable() }[i]);
			assertNull(editor.getTranslator());
			// Once the flag is set, the menu item shows as checked the next time the menu opens.
			assertTrue(menuItem(labels[i]).getSelection());
		}
	}

	@Test
	public void showPortsListsTheTopModelsPortsForDelegation() throws Exception
	{
		close();
		// Lib.Stage holds only the Gains g1 and g2, so the tree starts empty until Show Ports adds
		// u and y.
		editor = Workbench.attach(Workbench.writeLibrary(), "Lib.Stage");
		assertEquals(0, tree().getItemCount());
		click(menuItem("Show Ports"));
		List<GMObject> ports = new ArrayList<GMObject>();
		for (TreeItem item : tree().getItems())
			ports.add((GMObject) item.getData());
		// Each tree item carries its port as data, in the top model's port order.
		assertEquals(editor.topModel.getPorts(), ports);
		assertEquals(2, ports.size());

		select(ports.toArray(new GMObject[0]));
		editor.translator = new SimulinkTranslator(editor.topModel, editor.compoAutosar);
		click(menuItem("Become Delegation"));
		for (GMPort port : editor.topModel.getPorts())
			assertTrue(port.isDelegation());
		// Any flag change, here delegation, drops the translator.
		assertNull(editor.getTranslator());
	}

	@Test
	public void extraActionsGoToTheTreeMenuOrToolBarByStyle() throws Exception
	{
		close();
		// The creator is registered on the static list before attaching so that the new editor
		// picks it up. It is removed in finally so that later editors get no extras even if attach
		// fails. The assertions show that style 3 lands in the context menu and style 4 lands in
		// the tool bar.
		ABMidalorEditor.ActionsCreator creator = new ABMidalorEditor.ActionsCreator()
		{
			public List<Action> create(ABMidalorEditor e)
			{
				return List.of(extra("Menu Extra", 3), extra("Bar Extra", 4));
			}
		};
		ABMidalorEditor.extraActionsCreators.add(creator);
		try
		{
			editor = Workbench.attach(Workbench.writeLibrary(), "Lib.Plant");
		}
		finally
		{
			ABMidalorEditor.extraActionsCreators.remove(creator);
		}
		assertNotNull(menuItem("Menu Extra"));
		assertNull(Workbench.toolItem(editor.treeCoolBar, "Menu Extra"));
		assertNotNull(Workbench.toolItem(editor.treeCoolBar, "Bar Extra"));
		assertNull(menuItem("Bar Extra"));
	}

	@Test
	public void translateAllRefusesWithoutLicence() throws Exception
	{
		ToolItem translate = Workbench.toolItem(editor.treeCoolBar, "Translate All");
		assertEquals("Translate All (no licence)", translate.getToolTipText());
		// Without a licence, clicking leaves no translator and so offers no Generate C Code.
		click(translate);
		assertNull(editor.getTranslator());
		assertNull("Generate C Code needs a translation", Workbench.toolItem(editor.treeCoolBar, "Generate C Code"));
	}

	@Test
	public void zoomInEnlargesTheDiagram() throws Exception
	{
		float zoom = controller().getZoom();
		// Zoom In sits on a tool bar two levels above the tree's cool bar, so the search starts
		// from there.
		click(Workbench.toolItem(editor.treeCoolBar.getParent().getParent(), "Zoom In"));
		assertTrue(controller().getZoom() > zoom);
	}

	/**
	 * Translate All's operation as its run() builds it behind the licence check, executed through
	 * the workbench's operation history.
	 */
	public static IStatus translateAll(final ABMidalorEditor editor) throws ExecutionException
	{
		// On success the operation keeps the translator on the editor. On failure it clears it and
		// returns CANCEL_STATUS, matching what the Generate C Code checks expect. Executing
		// through the operation history runs it as an EMF operation on the editor's editing domain
		// with the editor's transaction options.
		AbstractEMFOperation operation = new AbstractEMFOperation(editor.getEditingDomain(), "Translate All",
				ABMidalorEditor.getDefaultTransactionOptions())
		{
			protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info)
			{
				editor.translator = new SimulinkTranslator(editor.topModel, editor.compoAutosar);
				if (editor.translator.autosarTranslate())
					return Status.OK_STATUS;
				editor.translator = null;
				return Status.CANCEL_STATUS;
			}
		};
		return PlatformUI.getWorkbench().getOperationSupport().getOperationHistory().execute(operation,
				new NullProgressMonitor(), null);
	}

	/**
	 * A stub action whose only distinguishing trait is the style that decides where the editor
	 * places it.
	 */
	private static Action extra(String label, final int style)
	{
		return new Action.Stub(label)
		{
			public int getStyle()
			{
				return style;
			}
		};
	}

	private static GMInstance instance(GMModel model, String name)
	{
		for (GMInstance inst : model.getInstances())
			if (inst.getName().equals(name))
				return inst;
		throw new AssertionError(name);
	}

	private void select(GMObject... objects)
	{
		editor.tree.setSelections(List.of(objects));
	}

	private DiagramController controller() throws Exception
	{
		// The controller is a private field, so it is read by reflection.
		Field field = ABMidalorEditor.class.getDeclaredField("diagramController");
		field.setAccessible(true);
		return (DiagramController) field.get(editor);
	}

	private MidalorDiagram diagram() throws Exception
	{
		return (MidalorDiagram) controller().getDiagram();
	}

	private List<String> selectedOnDiagram() throws Exception
	{
		List<String> names = new ArrayList<String>();
		for (Element element : controller().getSelectedElements())
			names.add(((MComponent) element.getModel()).getName());
		return names;
	}

	private Tree tree()
	{
		// The tree is found as a sibling of the tree cool bar under the same parent.
		for (Control control : editor.treeCoolBar.getParent().getChildren())
			if (control instanceof Tree)
				return (Tree) control;
		throw new AssertionError("no tree");
	}

	/** The item of the tree's context menu, as it shows when the menu opens; null when hidden. */
	private MenuItem menuItem(String label)
	{
		// Firing Show lets the menu rebuild its items for the current selection first; an action
		// hidden for that selection then yields null.
		tree().getMenu().notifyListeners(SWT.Show, new Event());
		for (MenuItem item : tree().getMenu().getItems())
			if (label.equals(item.getText()))
				return item;
		return null;
	}

	private static void click(Widget widget)
	{
		// An empty Selection event runs the widget's listeners synchronously, as a click would.
		widget.notifyListeners(SWT.Selection, new Event());
	}
}
