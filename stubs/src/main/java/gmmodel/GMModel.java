/* Replacement for the outside library gmmodel: a Modelica class as a graph of models, instances, ports and links. */
package gmmodel;

import java.util.ArrayList;
import java.util.List;

public class GMModel {
    private final String name;
    private final GMModel topModel;
    private final GMInstance uniqInstance;
    private final List<GMPort> ports = new ArrayList<GMPort>();
    private final List<GMLink> links = new ArrayList<GMLink>();
    private final List<GMInstance> instances = new ArrayList<GMInstance>();
    private final List<GMProperty> properties = new ArrayList<GMProperty>();

    /** topModel and uniqInstance are null for the top model. */
    public GMModel(String name, GMModel topModel, GMInstance uniqInstance) {
        this.name = name;
        this.topModel = topModel;
        this.uniqInstance = uniqInstance;
    }

    public String getName() {
        return name;
    }

    public GMModel getTopModel() {
        return topModel;
    }

    public GMInstance getUniqInstance() {
        return uniqInstance;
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

    public List<GMProperty> getProperties() {
        return properties;
    }
}
