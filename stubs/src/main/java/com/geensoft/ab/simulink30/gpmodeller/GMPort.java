/* Stand-in for the host tool's graph model (gpmodeller): plain, just enough for the plug-in to run. */
package com.geensoft.ab.simulink30.gpmodeller;

import org.eclipse.swt.graphics.Image;

public class GMPort extends GMObject {
    private Direction direction;
    private GMModel gmmodel;
    private String type;
    private boolean delegation;

    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public GMModel getGmmodel() {
        return gmmodel;
    }

    public void setGmmodel(GMModel gmmodel) {
        this.gmmodel = gmmodel;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isDelegation() {
        return delegation;
    }

    public void toggleDelegationFlag() {
        delegation = !delegation;
    }

    /** The port of the model's instance that stands for this port outside the model. */
    public GMInstancePort getThePortOfMyIOPort() {
        if (gmmodel.getUniqInstance() != null) {
            for (GMInstancePort p : gmmodel.getUniqInstance().getPorts()) {
                if (p.getGmport() == this) {
                    return p;
                }
            }
        }
        return null;
    }

    public Image getImage() {
        String dir = direction == Direction.OUT ? "OUT" : "IN";
        return image(delegation ? "icons/deleg" + dir + ".gif" : "icons/mdl" + (dir.equals("IN") ? "In" : "Out") + ".gif");
    }

    public String getInstanciationWay() {
        return gmmodel.getInstanciationWay() + "/$" + getName();
    }
}
