/* Stand-in for the host tool's graph model (gpmodeller): plain, just enough for the plug-in to run. */
package com.geensoft.ab.simulink30.gpmodeller;

import java.util.ArrayList;
import java.util.List;

public class GMModel extends GMObject {
    private GMModel topModel;
    private GMInstance uniqInstance;
    private final List<GMPort> ports = new ArrayList<GMPort>();
    private final List<GMLink> links = new ArrayList<GMLink>();
    private final List<GMInstance> instances = new ArrayList<GMInstance>();

    public GMModel getTopModel() {
        return topModel;
    }

    public void setTopModel(GMModel topModel) {
        this.topModel = topModel;
    }

    public GMInstance getUniqInstance() {
        return uniqInstance;
    }

    public void setUniqInstance(GMInstance uniqInstance) {
        this.uniqInstance = uniqInstance;
    }

    public List<GMPort> getPorts() {
        return ports;
    }

    public List<GMLink> getLinks() {
        return links;
    }

    public List<GMInstance> getInstances() {
        return instances;
    }

    /** A model that holds instances. */
    public boolean isSubSystem() {
        return !instances.isEmpty();
    }

    public String getInstanciationWay() {
        return uniqInstance != null ? uniqInstance.getInstanciationWay() : "/" + getName();
    }
}
