/* Replacement for the outside library gmmodel: a Modelica class as a graph of models, instances, ports and links. */
package gmmodel;

import java.util.ArrayList;
import java.util.List;

/** A port of a model as seen on one of its instances. */
public class GMInstancePort {
    private final GMPort gmport;
    private final GMInstance instance;
    private final List<GMProperty> properties = new ArrayList<GMProperty>();

    public GMInstancePort(GMPort gmport, GMInstance instance) {
        this.gmport = gmport;
        this.instance = instance;
    }

    public String getName() {
        return gmport.getName();
    }

    public Direction getDirection() {
        return gmport.getDirection();
    }

    public GMPort getGmport() {
        return gmport;
    }

    public GMInstance getInstance() {
        return instance;
    }

    public List<GMProperty> getProperties() {
        return properties;
    }
}
