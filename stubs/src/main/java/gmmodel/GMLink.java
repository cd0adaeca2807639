/* Replacement for the outside library gmmodel: a Modelica class as a graph of models, instances, ports and links. */
package gmmodel;

import java.util.ArrayList;
import java.util.List;

public class GMLink {
    private final String name;
    private final GMInstancePort srcPort;
    private final GMInstancePort destPort;
    private final List<GMProperty> properties = new ArrayList<GMProperty>();

    public GMLink(String name, GMInstancePort srcPort, GMInstancePort destPort) {
        this.name = name;
        this.srcPort = srcPort;
        this.destPort = destPort;
    }

    public String getName() {
        return name;
    }

    public GMInstancePort getSrcPort() {
        return srcPort;
    }

    public GMInstancePort getDestPort() {
        return destPort;
    }

    public List<GMProperty> getProperties() {
        return properties;
    }
}
