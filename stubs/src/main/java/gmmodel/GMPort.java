/* Replacement for the outside library gmmodel: a Modelica class as a graph of models, instances, ports and links. */
package gmmodel;

import java.util.ArrayList;
import java.util.List;

public class GMPort {
    private final String name;
    private final Direction direction;
    private final GMModel gmmodel;
    private final String type;
    private final List<GMProperty> properties = new ArrayList<GMProperty>();

    public GMPort(String name, Direction direction, GMModel gmmodel, String type) {
        this.name = name;
        this.direction = direction;
        this.gmmodel = gmmodel;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Direction getDirection() {
        return direction;
    }

    public GMModel getGmmodel() {
        return gmmodel;
    }

    public String getType() {
        return type;
    }

    public List<GMProperty> getProperties() {
        return properties;
    }
}
