/*
 * Builds an Eclipse editor that shows a tree of GM instances (and, optionally, ports) beside a
 * diagram of the matching model objects, and keeps the two in step through a pair of maps that
 * propagate fills when the diagram is created. createPartControl wires the tree and its
 * flag-toggling actions, the tree's cool bar, the zoom toolbar and the DiagramController, and
 * routes their actions through executeAction, which runs an action only when its visibility is 1.
 * The translator field is shared state: each flag toggle drops it, Translate All creates it, and
 * the C code actions read it. compoAutosar is set only by setModelComposition, and both
 * getEditingDomain and Translate All depend on it.
 */
package midalor.ui.editor;

import autosar3x.swcomponent.composition.CompositionType;

import com.geensoft.ab.simulink30.gpmodeller.GMInstance;
import com.geensoft.ab.simulink30.gpmodeller.GMModel;
import com.geensoft.ab.simulink30.gpmodeller.GMObject;
import com.geensoft.ab.simulink30.gpmodeller.GMPort;
import com.geensoft.ab.simulink30.gpmodeller.functional_layer.SimulinkTranslator;
import com.geensoft.midalor.diagrams.ComponentElement;
import com.geensoft.midalor.diagrams.MidalorDiagram;
import com.geensoft.midalor.model.MBaseClass;
import com.geensoft.midalor.model.MComponent;
import com.geensys.ab.licensing.AutosarBuilderLicenseManagement;
import com.geensys.eclipse.dialogs.IFactory;

import elorn.SwtResources;
import elorn.actions.Action;
import elorn.actions.ActionExecuter;
import elorn.actions.ActionManager;
import elorn.diagrams.Diagram;
import elorn.diagrams.DiagramController;
import elorn.diagrams.Element;
import elorn.dialogs.TreeField;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import midalor.MidalorConfiguration;
import midalor.ui.CCodeCreationAction;
import midalor.ui.CCodePopulateAction;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.emf.workspace.AbstractEMFOperation;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.CoolItem;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.EditorPart;

/**
 * Editor pairing a tree of GM objects with a Midalor diagram. It is its own selection provider
 * and runs every action raised from the tree, the cool bars or the diagram.
 */
@SuppressWarnings("restriction")
public class ABMidalorEditor extends EditorPart implements ActionExecuter, ISelectionProvider {

    /**
     * Property key read from a GM model during tree selection, and compared with the qualified
     * name of the model the diagram currently shows.
     */
    private static final String QUALIFIED_NAME = "qualifiedName";

    public static final String DELETE_ACTION_ID = "delete"; //$NON-NLS-1$

    /**
     * Listeners notified by setSelection. This is a plain list, so a listener added twice is
     * notified twice, and each remove call drops only one occurrence.
     */
    protected List<ISelectionChangedListener> selectionChangedListeners = new ArrayList<ISelectionChangedListener>();

    /**
     * Assigned in createDiagramController during createPartControl. refresh, updateDiagram,
     * setFocus and executeAction all dereference it, so they can only be called after the part
     * control exists.
     */
    private DiagramController diagramController;

    /**
     * Holds the last value passed to setSelection; getSelection returns it unchanged, which is
     * null until the first call.
     */
    protected ISelection selection;

    protected boolean showOutline = false;

    private Canvas canvas;

    /**
     * Maps GM models to MBaseClass objects and GM instances to MComponent objects, filled by
     * propagate. The tree selection listener and updateDiagram use it to go from tree items to
     * diagram content.
     */
    private HashMap<GMObject, Object> mapGM2Mod;

    /**
     * Reverse of mapGM2Mod; getRootModel uses it to find the GM model behind the diagram's current
     * model.
     */
    private HashMap<Object, GMObject> mapMod2GM;

    /**
     * Both maps are created here so that propagate can fill them when createDiagram runs inside
     * createPartControl.
     */
    public ABMidalorEditor() {
        super();

        mapMod2GM = new HashMap<Object, GMObject>();
        mapGM2Mod = new HashMap<GMObject, Object>();
    }

    /**
     * Hook for contributing extra actions. A subclass overrides createSingle to contribute one
     * action, or create to contribute several. The default yields an empty list because
     * createSingle returns null.
     */
    public static class ActionsCreator {
        protected Action createSingle(ABMidalorEditor editor) {
            return null;
        }

        /**
         * Returns an immutable singleton or empty list; getExtraActions copies the result with
         * addAll, so the immutability does not reach the cached list.
         */
        public List<Action> create(ABMidalorEditor midalorEditor) {
            Action created = createSingle(midalorEditor);
            if (created != null) {
                return Collections.singletonList(created);
            } else {
                return Collections.emptyList();
            }
        }
    }

    /**
     * Static registry shared by all editor instances. Each editor consults it only once, on its
     * first getExtraActions call, so creators registered later are not seen by an editor that has
     * already built its cache.
     */
    public static final List<ActionsCreator> extraActionsCreators = new ArrayList<ActionsCreator>();

    protected TreeField<GMObject> tree;

    protected CoolBar treeCoolBar;

    /**
     * When true, privGetChildren also lists the ports of a model that has no unique instance. Only
     * the Show Ports action flips it.
     */
    protected boolean showPortFlag = false;

    /**
     * Null until Translate All succeeds. It is reset to null by every flag toggle and by a failed
     * translation, and the C code actions read it live.
     */
    protected SimulinkTranslator translator = null;

    /**
     * Lazily built cache of the actions from extraActionsCreators; it stays null until the first
     * getExtraActions call.
     */
    protected List<Action> extraActions = null;

    /**
     * Cool bar above the diagram canvas. createToolbar creates it, and createPartControl places
     * the zoom toolbar on it.
     */
    private CoolBar coolBar;

    public SimulinkTranslator getTranslator() {
        return translator;
    }

    /**
     * Called after each flag toggle, so isTranslatorValid turns false and Translate All becomes
     * runnable again.
     */
    protected void invalidateTranslator() {
        this.translator = null;
    }

    public boolean isTranslatorValid() {
        if (getTranslator() != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the list once and skips null lists returned by creators. createPartControl and the
     * tree cool bar both read it and share the same Action objects. For example, one creator
     * returning an action of style 7 puts that action in the tree (7 & 3 == 3) and on the cool bar
     * (7 & 4 == 4).
     */
    protected List<Action> getExtraActions() {
        if (extraActions == null) {
            extraActions = new ArrayList<Action>();

            for (ActionsCreator ac : extraActionsCreators) {
                List<Action> act = ac.create(this);
                if (act != null) {
                    extraActions.addAll(act);
                }
            }
        }

        return extraActions;
    }

    /**
     * @see org.eclipse.ui.part.WorkbenchPart#createPartControl(org.eclipse.swt.widgets.Composite)
     */
    public void createPartControl(Composite composite) {
        // FillLayout gives the single sash form the whole editor area.
        composite.setLayout(new FillLayout());

        final SashForm globalSashform = new SashForm(composite, SWT.HORIZONTAL | SWT.SMOOTH);

        // For an instance, the children are what privGetChildren finds in the instance's own
        // model, and the parent is the unique instance of its father model. Any other object, such
        // as a port, gets null for both.
        tree = new TreeField<GMObject>(null, null) {
            public List<GMObject> getChildren(GMObject element) {
                if (element instanceof GMInstance) {
                    GMInstance inst = (GMInstance) element;
                    GMModel model = inst.getGmmodel();
                    return privGetChildren(model);
                } else {
                    return null;
                }
            }

            public GMObject getParent(GMObject element) {
                if (element instanceof GMInstance) {
                    GMInstance inst = (GMInstance) element;
                    GMModel model = inst.getFatherModel();
                    return model.getUniqInstance();
                } else {
                    return null;
                }
            }

            public String getText(GMObject element) {
                return element.getName();
            }

            // Only instances and ports supply an image; any other GM object is shown without one.
            public Image getImage(GMObject element) {
                if (element instanceof GMInstance) {
                    GMInstance inst = (GMInstance) element;
                    return inst.getImage();
                }
                if (element instanceof GMPort) {
                    GMPort p = (GMPort) element;
                    return p.getImage();
                } else {
                    return null;
                }
            }
        };

        // Multiple selection is enabled, so the toggle actions iterate over getSelections rather
        // than a single item.
        tree.setMultiple(true);
        // Tree actions are handed to executeAction, which applies the visibility check and the
        // execution model.
        tree.setActionExecuter(this);
        tree.setHeaderVisible(false);

        // Maps each selected GM object through mapGM2Mod to a ComponentElement of the current
        // diagram, then pushes the elements found as the diagram selection. When none is found,
        // the listener falls back to switching the diagram to the selection's parent model.
        tree.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // Uses a prefix test, so any tree property whose name starts with "selection"
                // triggers the sync.
                if (evt.getPropertyName().startsWith("selection")) {
                    List<GMObject> selects = tree.getSelections();
                    ArrayList<Element> insts = new ArrayList<Element>();
                    for (GMObject sel : selects) {
                        ComponentElement ie = (ComponentElement) diagramController.getDiagram().findElement(
                                ComponentElement.class, mapGM2Mod.get(sel));
                        if (ie != null) {
                            insts.add(ie);
                        }
                    }
                    // Fallback for when no selected item is drawn in the current diagram. An
                    // instance qualifies only if its father model's qualified name differs from
                    // the diagram's model at the moment that instance is examined.
                    if (insts.size() == 0) {
                        boolean isBuild = false;
                        for (GMObject inst : selects) {
                            if (inst instanceof GMInstance) {
                                GMModel parentModel = ((GMInstance) inst).getFatherModel();

                                MidalorDiagram diag = (MidalorDiagram) diagramController.getDiagram();
                                // switch the diagram to the parent model when it is not the one shown
                                if (!diag.getModel().getQualifiedName()
                                        .equals(parentModel.getPropertyNamed(QUALIFIED_NAME))) {
                                    // isBuild limits the diagram switch to one per event, using
                                    // the first qualifying parent. For two instances sharing an
                                    // unshown parent P, the first triggers updateDiagram(P) and is
                                    // added. The diagram then shows P, so the second no longer
                                    // differs and is not added.
                                    if (!isBuild) {
                                        updateDiagram(parentModel, null);
                                        isBuild = true;
                                    }
                                    // The lookup may return null, for instance when an instance
                                    // belongs to a parent other than the one switched to; such
                                    // nulls are filtered out just below.
                                    insts.add((Element) diagramController.getDiagram().findElement(Element.class,
                                            mapGM2Mod.get(inst)));
                                }
                            }
                        }
                    }
                    // Drops null lookups so the diagram controller receives only real elements.
                    Collection<Element> elts = new ArrayList<Element>();
                    for (Element ie : insts) {
                        if (ie != null) {
                            elts.add(ie);
                        }
                    }
                    diagramController.setSelectedElements(elts);
                    // refresh rebuilds the diagram and updates the tree and cool bar after the
                    // selection change.
                    refresh();
                }
            }
        });

        // Toggles the composition flag on every selected instance, skipping ports, and drops the
        // translator after each toggle. The check state mirrors only the first selected instance.
        tree.addAction(new Action.Stub("Become SoftwareComposition") {
            public void run() {
                List<GMObject> elements = tree.getSelections();

                for (GMObject elt : elements) {
                    if (elt instanceof GMInstance) {
                        GMInstance inst = (GMInstance) elt;
                        inst.toggleCompositionFlag();
                        invalidateTranslator();
                    }
                }
                refresh();
            }

            public int getStyle() {
                return 33;
            }

            public boolean getBooleanState() {
                List<GMObject> elements = tree.getSelections();

                for (GMObject elt : elements) {
                    if (elt instanceof GMInstance) {
                        return ((GMInstance) elt).isComposition();
                    }
                }
                return false;
            }

            // Execution model 1 makes executeAction wrap the run in transactionBegin and
            // transactionEnd, so the diagram is rebuilt after the toggle.
            @Override
            public int getExecutionModel() {
                return 1;
            }

            // Tests only the primary selection, while run walks all selections. The action runs
            // only if that primary item is an instance; otherwise it reports 3, which
            // executeAction rejects.
            public int getVisibility() {
                if (tree.getSelection() instanceof GMInstance) {
                    return 1;
                } else {
                    return 3;
                }
            }

            public Image getImage() {
                MOSwtResources resources = (MOSwtResources) SwtResources
                        .getSharedInstance(MOSwtResources.class);
                return resources.getImage("icons/ComponentPrototype.gif");
            }
        });

        // Same pattern as the composition action, applied to the atomic flag, with a tooltip
        // listing the nesting rules.
        tree.addAction(new Action.Stub("Become AtomicSoftwareComponent") {
            public void run() {
                List<GMObject> elements = tree.getSelections();

                for (GMObject elt : elements) {
                    if (elt instanceof GMInstance) {
                        GMInstance inst = (GMInstance) elt;
                        inst.toggleAtomicFlag();
                        invalidateTranslator();
                    }
                }
                refresh();
            }

            public int getStyle() {
                return 33;
            }

            public boolean getBooleanState() {
                List<GMObject> elements = tree.getSelections();

                for (GMObject elt : elements) {
                    if (elt instanceof GMInstance) {
                        return ((GMInstance) elt).isAtomic();
                    }
                }
                return false;
            }

            @Override
            public int getExecutionModel() {
                return 1;
            }

            @Override
            public String getToolTip() {
                return "An atomic must : \n"
                        + "be NOT inside a runnable\n"
                        + "contening a composition NOT\n"
                        + "be NOT inside an atomic\n" + "contening an atomic NOT";
            }

            public int getVisibility() {
                if (tree.getSelection() instanceof GMInstance) {
                    return 1;
                } else {
                    return 3;
                }
            }

            public Image getImage() {
                MOSwtResources resources = (MOSwtResources) SwtResources
                        .getSharedInstance(MOSwtResources.class);
                return resources.getImage("icons/atom.gif");
            }
        });

        // Same pattern again, for the runnable flag.
        tree.addAction(new Action.Stub("Become Runnable") {
            public void run() {
                List<GMObject> elements = tree.getSelections();

                for (GMObject elt : elements) {
                    if (elt instanceof GMInstance) {
                        GMInstance inst = (GMInstance) elt;
                        inst.toggleRunnableFlag();
                        invalidateTranslator();
                    }
                }
                refresh();
            }

            public int getStyle() {
                return 33;
            }

            public boolean getBooleanState() {
                List<GMObject> elements = tree.getSelections();

                for (GMObject elt : elements) {
                    if (elt instanceof GMInstance) {
                        return ((GMInstance) elt).isRunnable();
                    }
                }
                return false;
            }

            @Override
            public int getExecutionModel() {
                return 1;
            }

            public int getVisibility() {
                if (tree.getSelection() instanceof GMInstance) {
                    return 1;
                } else {
                    return 3;
                }
            }

            public Image getImage() {
                MOSwtResources resources = (MOSwtResources) SwtResources
                        .getSharedInstance(MOSwtResources.class);
                return resources.getImage("icons/runnable.gif");
            }
        });

        // Flips showPortFlag and re-roots the tree at the children of the model the diagram
        // currently shows, via getRootModel, rather than topModel. Its visibility is always 1, so
        // executeAction never rejects it.
        tree.addAction(new Action.Stub("Show Ports") {
            public void run() {
                showPortFlag = !showPortFlag;
                tree.setValue(privGetChildren(getRootModel()));
                refresh();
            }

            public int getStyle() {
                return 33;
            }

            public int getExecutionModel() {
                return 1;
            }

            public boolean getBooleanState() {
                return showPortFlag;
            }

            public int getVisibility() {
                return 1;
            }

            public Image getImage() {
                MOSwtResources resources = (MOSwtResources) SwtResources
                        .getSharedInstance(MOSwtResources.class);
                return resources.getImage("/icons/mdlIn.gif");
            }
        });

        // Toggles the delegation flag on the selected ports only. Unlike the instance actions, it
        // becomes runnable when any item in the selection is a port.
        tree.addAction(new Action.Stub("Become Delegation") {
            public void run() {
                List<GMObject> elements = tree.getSelections();

                for (GMObject elt : elements) {
                    if (elt instanceof GMPort) {
                        GMPort p = (GMPort) elt;
                        p.toggleDelegationFlag();
                        invalidateTranslator();
                    }
                }
                refresh();
            }

            public int getStyle() {
                return 1;
            }

            @Override
            public int getExecutionModel() {
                return 1;
            }

            public int getVisibility() {
                List<GMObject> elements = tree.getSelections();
                for (GMObject elt : elements) {
                    if (elt instanceof GMPort) {
                        return 1;
                    }
                }
                return 3;
            }

            public Image getImage() {
                MOSwtResources resources = (MOSwtResources) SwtResources
                        .getSharedInstance(MOSwtResources.class);
                return resources.getImage("/icons/delegIN.gif");
            }
        });

        // Adds to the tree only extra actions whose style has both of the two lowest bits set:
        // styles 3 and 7 qualify, styles 1 and 4 do not.
        for (Action act : getExtraActions()) {
            if ((act.getStyle() & 3) == 3) {
                tree.addAction(act);
            }
        }

        // The tree pane is created in the sash first, so it is the left pane and receives weight
        // 20 below.
        IFactory.Standard factory = new IFactory.Standard();
        final Composite treeWidget = factory.createComposite(globalSashform, SWT.BORDER);

        // The cool bar is created before the grid layout is set and the tree widgets are made, so
        // it is the first child of the tree composite.
        createCoolBar(treeWidget);

        GridLayout layout = new GridLayout(4, false);
        layout.horizontalSpacing = 0;
        layout.marginWidth = 0;
        layout.verticalSpacing = 0;
        layout.marginHeight = 0;
        treeWidget.setLayout(layout);

        tree.createWidgets(treeWidget);

        Composite compositeDiagram = new Composite(globalSashform, SWT.BORDER);
        FormLayout formLayout = new FormLayout();
        compositeDiagram.setLayout(formLayout);

        // Orientation is fixed to horizontal here, so only the horizontal attachment branches
        // below take effect.
        int orientation = SWT.HORIZONTAL;

        // The toolbar is attached to the top, left and right edges; the canvas is then attached
        // beneath it and stretched to the bottom.
        Composite toolbar = createToolbar(compositeDiagram, orientation);
        FormData toolbarData = new FormData();
        toolbarData.left = new FormAttachment(0);
        toolbarData.top = new FormAttachment(0);
        if (orientation == SWT.HORIZONTAL) {
            toolbarData.right = new FormAttachment(100);
        }
        if (orientation == SWT.VERTICAL) {
            toolbarData.bottom = new FormAttachment(100);
        }
        toolbar.setLayoutData(toolbarData);

        Canvas canvas = new Canvas(compositeDiagram, SWT.DOUBLE_BUFFERED | SWT.NO_BACKGROUND | SWT.V_SCROLL
                | SWT.H_SCROLL);
        FormData canvasData = new FormData();
        canvasData.right = new FormAttachment(100);
        if (orientation == SWT.HORIZONTAL) {
            canvasData.left = new FormAttachment(0);
            canvasData.top = new FormAttachment(toolbar);
        }
        if (orientation == SWT.VERTICAL) {
            canvasData.left = new FormAttachment(toolbar);
            canvasData.top = new FormAttachment(0);
        }
        canvasData.bottom = new FormAttachment(100);
        canvas.setLayoutData(canvasData);

        // Must run before tree.setValue below: createDiagram sets topModel from the editor input
        // and fills the GM/model maps the tree selection relies on.
        MidalorDiagram diagram = createDiagram();

        // createDiagramController also assigns the field itself; the returned value is the same
        // controller.
        diagramController = createDiagramController(diagram, canvas, 0);

        ArrayList<Action> zoomActions = new ArrayList<Action>();
        zoomActions.add(diagramController.getZoomInAction());
        zoomActions.add(diagramController.getZoomOutAction());
        zoomActions.add(diagramController.getFitToPageAction());
        zoomActions.add(diagramController.getShowGridAction());
        zoomActions.add(diagramController.getSnapToGridAction());
        // The zoom actions go onto the coolBar field that createToolbar just created above the
        // canvas.
        diagramController.getToolManager().createZoomToolbar(coolBar, zoomActions,
                orientation);

        diagramController.setEmbeddingEditor(this);
        diagramController.setActionExecuter(this);

        // Activates the keyboard
        diagramController.setKeyboardMoving(true);
        diagramController.setGrid(new float[] { 5f, 5f });
        diagramController.setFitToPageZoom();

        diagramController.zoomOrScrollChanged();

        // The tree roots are the sub-system instances of topModel, plus its ports when
        // showPortFlag is set and topModel has no unique instance.
        tree.setValue(privGetChildren(topModel));

        globalSashform.setWeights(new int[] { 20, 80 });

        // Runs only once both the diagram controller and the tree exist, because refresh touches
        // both of them.
        refresh();

        diagramController.addPropertyChangeListener(new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
            }

        });

    }

    /**
     * Fills the tree pane's cool bar with Translate All, a Stub built from 128, Generate C Code,
     * Fill C Code and any extra actions whose style has bit 4 set. Clicks go through executeAction
     * and then refresh the cool bar so item states follow the change.
     */
    protected void createCoolBar(final Composite treeWidget) {

        final Action translateAllAction = getTranslateAllAction();
        final Action generateCCodeAction = getGenerateCCodeAction();
        final Action fillCCodeAction = getFillCCodeAction();

        treeCoolBar = new CoolBar(treeWidget, SWT.NONE);

        ToolBar toolBar = new ToolBar(treeCoolBar, SWT.FLAT);

        ActionManager manager = new ActionManager() {

            // Returns a fresh executer on each call; each one forwards to this editor and then
            // refreshes treeCoolBar.
            public ActionExecuter getActionExecuter() {
                return new ActionExecuter() {

                    public void executeAction(Action action) {
                        ABMidalorEditor.this.executeAction(action);
                        refreshComposite(treeCoolBar);
                    }

                };
            }

            // Builds a new list on every call, but the three main actions are created once in
            // createCoolBar, so every call yields the same instances.
            public List<Action> getActions() {
                List<Action> ret = new ArrayList<Action>();

                ret.add(translateAllAction);
                ret.add(new Action.Stub(128));
                ret.add(generateCCodeAction);
                ret.add(fillCCodeAction);

                for (Action act : getExtraActions()) {
                    if ((act.getStyle() & 4) == 4) {
                        ret.add(act);
                    }
                }

                return ret;
            }

        };

        // Tool items are created once from this list, so extra actions registered later do not
        // appear on this cool bar.
        for (Action action : manager.getActions()) {
            manager.createToolItem(action, toolBar);
        }
        toolBar.pack();

        // The size is read after pack, so the cool item's preferred size fits all of the tool
        // items.
        Point size = toolBar.getSize();
        CoolItem coolItem = new CoolItem(treeCoolBar, SWT.NONE);
        coolItem.setControl(toolBar);
        Point preferred = coolItem.computeSize(size.x, size.y);
        coolItem.setPreferredSize(preferred);
    }

    /**
     * Creates the cool bar itself as the toolbar control, passing the orientation as its SWT
     * style. The form layout then attaches the canvas to it.
     */
    protected Composite createToolbar(final Composite composite, int orientation) {
        coolBar = new CoolBar(composite, orientation);

        // Lays the parent composite out again each time the cool bar is resized, so the canvas
        // attached below it is repositioned.
        coolBar.addListener(SWT.Resize, new Listener() {

            public void handleEvent(Event event) {
                composite.layout();
            }

        });

        return coolBar;
    }

    /**
     * Creates the action translating the whole model; it only runs when a licence is present.
     */
    protected Action getTranslateAllAction() {
        // When a licence token is checked out, runs an EMF operation through the workbench
        // operation history on the editing domain of compoAutosar, using
        // getDefaultTransactionOptions. An ExecutionException is logged rather than rethrown, and
        // without a licence the click does nothing.
        return new Action.Stub("Translate All") {
            public void run() {
                if (AutosarBuilderLicenseManagement.getDefault().getToken("SIMULINK").checkout) {
                    AbstractEMFOperation operation = new AbstractEMFOperation(getEditingDomain(),
                            getLabel(), getDefaultTransactionOptions()) {

                        protected IStatus doExecute(IProgressMonitor monitor,
                                IAdaptable info) throws ExecutionException {
                            // Because run already required the licence, visibility here is 1 only
                            // while no translator exists. Trace: on the first click translator is
                            // null, visibility is 1, and the translation runs. On success the
                            // translator is kept, visibility becomes 3, and executeAction ignores
                            // further clicks until a flag toggle clears the translator.
                            if (getVisibility() == 1) {
                                // The translator is stored before autosarTranslate runs. It is
                                // dropped again when the translation returns false and the
                                // operation reports cancel.
                                translator = new SimulinkTranslator(topModel, compoAutosar);
                                boolean result = translator.autosarTranslate();
                                if (result) {
                                    return Status.OK_STATUS;
                                } else {
                                    translator = null;
                                    return Status.CANCEL_STATUS;
                                }
                            } else {
                                return Status.CANCEL_STATUS;
                            }

                        }
                    };

                    IOperationHistory history = PlatformUI.getWorkbench().getOperationSupport()
                            .getOperationHistory();
                    try {
                        history.execute(operation, new NullProgressMonitor(), null);
                    } catch (ExecutionException e) {
                        // Errors are logged under the bundle with this id; the action itself
                        // completes normally.
                        String pluginId = "com.autosarbuilder.midalor";
                        Platform.getLog(Platform.getBundle(pluginId)).log(
                                new Status(IStatus.ERROR, pluginId, "Action execution failed", e));
                    }
                }
            }

            // Appends a note to the label when no licence token can be checked out.
            public String getToolTip() {
                if (AutosarBuilderLicenseManagement.getDefault().getToken("SIMULINK").checkout) {
                    return label;
                } else {
                    return label + " (no licence)";
                }
            }

            public Image getImage() {
                MOSwtResources resources = (MOSwtResources) SwtResources
                        .getSharedInstance(MOSwtResources.class);
                return resources.getImage("/icons/translateAll.png");
            }

            public int getStyle() {
                return 4;
            }

            public int getExecutionModel() {
                return 1;
            }

            // Returns 3 only when the licence is present and a translator exists. With no licence
            // it returns 1, so executeAction lets run proceed, and run then does nothing.
            public int getVisibility() {
                return AutosarBuilderLicenseManagement.getDefault().getToken("SIMULINK").checkout
                        && isTranslatorValid() ? 3 : 1;
            }
        };
    }

    /**
     * Reads the editor's translator field on each call, so the action sees whatever Translate All
     * last stored, including null.
     */
    protected Action getGenerateCCodeAction() {
        return new CCodeCreationAction("Generate C Code") {
            protected SimulinkTranslator getTranslator() {
                return ABMidalorEditor.this.translator;
            }
        };
    }

    /**
     * Same live lookup of the translator field as the Generate C Code action.
     */
    protected Action getFillCCodeAction() {
        return new CCodePopulateAction("Fill C Code") {
            protected SimulinkTranslator getTranslator() {
                return ABMidalorEditor.this.translator;
            }
        };
    }

    /**
     * Keeps only instances whose own model is a sub-system, then appends ports when showPortFlag
     * is set and the model has no unique instance. A model with neither yields an empty list,
     * never null.
     */
    private List<GMObject> privGetChildren(GMModel gmmodel) {
        List<GMObject> list = new ArrayList<GMObject>();
        for (GMInstance inst : gmmodel.getInstances()) {
            if (inst.getGmmodel().isSubSystem()) {
                list.add(inst);
            }
        }
        if (showPortFlag && gmmodel.getUniqInstance() == null) {
            for (GMPort p : gmmodel.getPorts()) {
                list.add(p);
            }
            return list;
        }
        return list;
    }

    /**
     * Retargets the existing diagram to the model object mapped to parentModel; that value is null
     * if propagate never reached parentModel. When inst is given, selecting it in the tree fires
     * the tree's selection listener.
     */
    public void updateDiagram(GMModel parentModel, GMInstance inst) {
        MidalorDiagram diag = (MidalorDiagram) diagramController.getDiagram();

        MBaseClass value = (MBaseClass) mapGM2Mod.get(parentModel);
        diag.setModel(value);
        diag.invalidateBounds();
        diag.build();

        diagramController.setFitToPageZoom();
        diagramController.zoomOrScrollChanged();

        if (inst != null) {
            ArrayList<GMObject> list = new ArrayList<GMObject>();
            list.add(inst);
            tree.setSelections(list);
        }

    }

    /**
     * Rebuilds the diagram and its selection state, then refreshes the tree cool bar and the tree.
     * It requires createPartControl to have run first.
     */
    public void refresh() {
        diagramController.getDiagram().build();
        diagramController.verifyAndUpdateSelection();
        diagramController.updateSelectionFeedback();
        diagramController.updateZoomScrollIndicators();
        diagramController.invalidateRectangle(null);
        ActionManager.refreshComposite(treeCoolBar);
        tree.refresh(true);
    }

    /**
     * Expects the editor input to be a MoEditorInput, because of the cast. It sets topModel from
     * that input, builds the diagram, and then pairs GM objects with model objects starting from
     * the diagram's model.
     */
    protected MidalorDiagram createDiagram() {
        MidalorDiagram compositionDiagram = new MidalorDiagram(MidalorConfiguration.getInstance()
                .getCurrentlib());
        MoEditorInput input = (MoEditorInput) this.getEditorInput();
        topModel = input.getModel();
        MBaseClass base = input.getBaseClass();
        compositionDiagram.setModel(base);
        compositionDiagram.build();
        propagate(topModel, compositionDiagram);
        return compositionDiagram;
    }

    /**
     * Turns grid display and snapping off at creation; createPartControl later sets the grid
     * values on the same controller.
     */
    protected DiagramController createDiagramController(Diagram diagram, Control control,
            int destinationKind) {

        diagramController = new DiagramController(diagram, 0, 1.0f, control);
        diagramController.setGridVisible(false);
        diagramController.setGridEnabled(false);
        diagramController.setActionExecuter(this);
        return diagramController;
    }

    /**
     * Returns null when the diagram's current model has no entry in mapMod2GM.
     */
    private GMModel getRootModel() {
        Object obj = diagramController.getDiagram().getModel();
        return (GMModel) mapMod2GM.get(obj);
    }

    /**
     * The editor never reports unsaved changes, which matches the empty doSave and doSaveAs.
     */
    public boolean isDirty() {
        return false;
    }

    public boolean isSaveAsAllowed() {
        return false;
    }

    /**
     * Builds a new mutable map on each call and sets all three transaction options to true.
     */
    public static Map<String, Object> getDefaultTransactionOptions() {
        Map<String, Object> options = new HashMap<String, Object>();
        options.put("block_cd_prop", Boolean.TRUE);
        options.put("no_validation", Boolean.TRUE);
        options.put("no_undo", Boolean.TRUE);
        return options;
    }

    /**
     * Set only by setModelComposition; getEditingDomain, and through it Translate All, derive the
     * editing domain from it.
     */
    CompositionType compoAutosar;

    /**
     * Set by setModelComposition and overwritten by createDiagram from the editor input; it is the
     * root for the tree and for translation.
     */
    GMModel topModel;

    public TransactionalEditingDomain getEditingDomain() {
        return TransactionUtil.getEditingDomain(compoAutosar);
    }

    /**
     * Adds the same kind of translator-backed C code actions to a given tree, reading the
     * translator field live.
     */
    protected void addCodeGenerationActions(TreeField<GMObject> tree) {
        tree.addAction(new CCodeCreationAction("Generate C Code") {
            protected SimulinkTranslator getTranslator() {
                return ABMidalorEditor.this.translator;
            }
        });
        tree.addAction(new CCodePopulateAction("Fill C Code") {
            protected SimulinkTranslator getTranslator() {
                return ABMidalorEditor.this.translator;
            }
        });
    }

    /**
     * Runs the action only when its visibility is 1. Execution model 0 runs it directly, model 1
     * wraps it in transactionBegin and transactionEnd, and any other value does nothing. Any
     * Throwable from the wrapped path is printed and swallowed, so transactionEnd is skipped on
     * failure and the caller sees no exception.
     */
    public void executeAction(Action action) {
        if (action.getVisibility() != 1) {
            return;
        }
        switch (action.getExecutionModel()) {
        case 0:
            executeRawAction(action);
            break;
        case 1:
            try {
                transactionBegin();
                executeRawAction(action);
                transactionEnd();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            break;
        }
    }

    /**
     * When style bit 16 is set, first runs each compatible secondary-selection action from the
     * tool manager whose visibility is 1. The primary action's visibility is checked again after
     * those have run.
     */
    protected void executeRawAction(Action action) {
        if (action.hasStyle(16)) {
            for (Action eachAction : diagramController.getToolManager()
                    .getCompatibleSecondarySelectionsActions(action)) {
                if (eachAction.getVisibility() == 1) {
                    eachAction.run();
                }
            }
        }
        if (action.getVisibility() == 1) {
            action.run();
        }
    }

    /**
     * Empty hook called before a model-1 action runs; subclasses can override it.
     */
    protected void transactionBegin() {
    }

    /**
     * Repeats the diagram half of refresh after a model-1 action, but leaves the cool bar and the
     * tree untouched.
     */
    protected void transactionEnd() {
        diagramController.getDiagram().build();
        diagramController.verifyAndUpdateSelection();
        diagramController.updateSelectionFeedback();
        diagramController.updateZoomScrollIndicators();

        diagramController.invalidateRectangle(null);
    }

    @Override
    public void doSave(IProgressMonitor monitor) {
    }

    @Override
    public void doSaveAs() {
    }

    /**
     * Registers this editor as the site's selection provider, so values passed to setSelection
     * reach workbench listeners.
     */
    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        setSite(site);
        setInput(input);
        setPartName(input.getName());
        site.setSelectionProvider(this);

    }

    @Override
    public void setFocus() {
        // Gives focus to the diagram canvas; this needs the controller created by
        // createPartControl.
        diagramController.getControl().setFocus();
    }

    public void addSelectionChangedListener(ISelectionChangedListener listener) {
        selectionChangedListeners.add(listener);
    }

    public ISelection getSelection() {
        return selection;
    }

    public void removeSelectionChangedListener(ISelectionChangedListener listener) {
        selectionChangedListeners.remove(listener);
    }

    /**
     * Stores the selection and then notifies listeners in registration order, creating a new event
     * for each one.
     */
    public void setSelection(ISelection selection) {
        this.selection = selection;
        for (ISelectionChangedListener listener : selectionChangedListeners) {
            listener.selectionChanged(new SelectionChangedEvent(this, selection));
        }
    }

    /**
     * Starts the pairing at the model currently set on the diagram.
     */
    private void propagate(GMModel model, MidalorDiagram diagram) {
        MBaseClass mm = diagram.getModel();
        propagate(model, mm);
    }

    /**
     * Pairs the GM model with mm in both maps, then recurses into each instance–component pair
     * whose names are equal. An instance matching two components named alike is propagated twice,
     * and the later put wins in both maps.
     */
    private void propagate(GMModel model, MBaseClass mm) {
        mapGM2Mod.put(model, mm);
        mapMod2GM.put(mm, model);

        for (GMInstance inst : model.getInstances()) {
            for (MComponent c : mm.getComponents()) {
                if (inst.getName().equals(c.getName())) {
                    propagate(inst, c);

                }
            }
        }
    }

    /**
     * Pairs the instance with its component, then resolves the component's base class in the
     * current library and descends into the instance's own GM model.
     */
    private void propagate(GMInstance inst, MComponent minst) {
        mapGM2Mod.put(inst, minst);
        mapMod2GM.put(minst, inst);
        MBaseClass v = minst.getBaseClass().getValue(
                MidalorConfiguration.getInstance().getCurrentlib());
        propagate(inst.getGmmodel(), v);
    }

    /**
     * Supplies the composition used for the editing domain and translation, and sets topModel;
     * createDiagram later overwrites topModel from the editor input.
     */
    public void setModelComposition(GMModel model, CompositionType current) {
        topModel = model;
        compoAutosar = current;
    }
}
