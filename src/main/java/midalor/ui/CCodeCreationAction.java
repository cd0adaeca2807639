/*
 * Generates a C code file for the composition reached through a subclass's translator. run asks
 * getComposition for the target composition, then drives a CreateCCodeFile script in order:
 * initialize, set selection, run only if activable, release.
 */
package midalor.ui;

import autosar3x.swcomponent.composition.CompositionType;

import com.geensoft.ab.simulink30.gpmodeller.functional_layer.SimulinkTranslator;
import com.geensys.ecl.pluglet.scripting.context.ActionScriptContext;

import elorn.SwtResources;
import elorn.actions.Action;

import midalor.ui.editor.MOSwtResources;

import org.eclipse.swt.graphics.Image;

import scripts.cCode.autosar3x.CreateCCodeFile;

public abstract class CCodeCreationAction extends Action.Stub {

    public CCodeCreationAction(String label) {
        super(label);
    }

    /**
     * May return null; getComposition and getVisibility both check for it.
     */
    protected abstract SimulinkTranslator getTranslator();

    public void run() {
        CompositionType compo = getComposition();
        // With no translator the action does nothing.
        if (compo != null) {
            CreateCCodeFile script = new CreateCCodeFile();
            ActionScriptContext sc = new ActionScriptContext();
            script.initialize(sc);
            // The selection is set before isActivable so the script judges this composition.
            sc.setSelection(compo);
            if (script.isActivable(sc)) {
                script.run(sc);
            }
            // Release happens whether or not the script ran.
            script.release(sc);
        }
    }

    protected CompositionType getComposition() {
        SimulinkTranslator tr = getTranslator();
        if (tr != null) {
            return tr.getFctRoot().getTargetComposition();
        }
        return null;
    }

    public int getStyle() {
        return 1;
    }

    public int getExecutionModel() {
        return 1;
    }

    public Image getImage() {
        MOSwtResources resources = (MOSwtResources) SwtResources.getSharedInstance(MOSwtResources.class);
        return resources.getImage("/icons/generateCCode.gif");
    }

    public int getVisibility() {
        // Visibility follows the same translator check as getComposition.
        return getTranslator() != null ? 1 : 3;
    }

}
