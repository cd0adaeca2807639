/* Replacement for the outside library gmmodel: a Modelica class as a graph of models, instances, ports and links. */
package gmmodel;

import java.util.ArrayList;
import java.util.List;

public class GMInstance {
    private final String name;
    private final GMModel fatherModel;
    private GMModel gmmodel;
    private final List<GMInstancePort> ports = new ArrayList<GMInstancePort>();
    private final List<GMProperty> properties = new ArrayList<GMProperty>();

    public GMInstance(String name, GMModel fatherModel) {
        this.name = name;
        this.fatherModel = fatherModel;
    }

    public String getName() {
        return name;
    }

    public GMModel getFatherModel() {
        return fatherModel;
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

    public List<GMProperty> getProperties() {
        return properties;
    }
}
