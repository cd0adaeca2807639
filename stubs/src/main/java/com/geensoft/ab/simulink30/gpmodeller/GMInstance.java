/* Stand-in for the host tool's graph model (gpmodeller): plain, just enough for the plug-in to run. */
package com.geensoft.ab.simulink30.gpmodeller;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Image;

public class GMInstance extends GMObject {
    private GMModel fatherModel;
    private GMModel gmmodel;
    private final List<GMInstancePort> ports = new ArrayList<GMInstancePort>();
    private boolean composition, atomic, runnable;

    public GMModel getFatherModel() {
        return fatherModel;
    }

    public void setFatherModel(GMModel fatherModel) {
        this.fatherModel = fatherModel;
    }

    public GMModel getGmmodel() {
        return gmmodel;
    }

    public void setGmmodel(GMModel gmmodel) {
        this.gmmodel = gmmodel;
    }

    public List<GMInstancePort> getPorts() {
        return ports;
    }

    public boolean isComposition() {
        return composition;
    }

    public void toggleCompositionFlag() {
        composition = !composition;
    }

    public boolean isAtomic() {
        return atomic;
    }

    public void toggleAtomicFlag() {
        atomic = !atomic;
    }

    public boolean isRunnable() {
        return runnable;
    }

    public void toggleRunnableFlag() {
        runnable = !runnable;
    }

    public Image getImage() {
        return image(composition ? "icons/ComponentPrototype.gif" : atomic ? "icons/atom.gif"
                : runnable ? "icons/runnable.gif" : "icons/instance.gif");
    }

    public String getInstanciationWay() {
        return (fatherModel == null ? "" : fatherModel.getInstanciationWay()) + "/@" + getName();
    }
}
