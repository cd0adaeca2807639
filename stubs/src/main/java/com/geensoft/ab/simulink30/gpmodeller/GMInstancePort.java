/* Stand-in for the host tool's graph model (gpmodeller): plain, just enough for the plug-in to run. */
package com.geensoft.ab.simulink30.gpmodeller;

public class GMInstancePort extends GMObject {
    private Direction direction;
    private GMPort gmport;
    private GMInstance instance;

    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public GMPort getGmport() {
        return gmport;
    }

    public void setGmport(GMPort gmport) {
        this.gmport = gmport;
    }

    public GMInstance getInstance() {
        return instance;
    }

    public void setInstance(GMInstance instance) {
        this.instance = instance;
    }

    /** The port that drives this one: links are followed back to their source. */
    public GMInstancePort getAncestor() {
        GMInstancePort p = this;
        for (int n = 0; n < 100 && p.instance != null && p.instance.getFatherModel() != null; n++) {
            GMInstancePort src = null;
            for (GMLink l : p.instance.getFatherModel().getLinks()) {
                if (l.getDestPort() == p) {
                    src = l.getSrcPort();
                }
            }
            if (src == null) {
                break;
            }
            p = src;
        }
        return p;
    }

    public boolean isAncestorOf(GMInstancePort port) {
        return port == this || port.getAncestor() == this;
    }

    public String getInstanciationWay() {
        return instance.getInstanciationWay() + "/#" + getName();
    }
}
