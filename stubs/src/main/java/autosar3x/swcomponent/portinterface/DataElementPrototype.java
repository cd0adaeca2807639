/* Stand-in for the host tool's AUTOSAR 3.x metamodel: plain, just enough for the plug-in to run. */
package autosar3x.swcomponent.portinterface;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import autosar3x.swcomponent.datatype.datatypes.Datatype;

public class DataElementPrototype extends Identifiable {
    public DataElementPrototype(String shortName) {
        super(shortName);
    }
    private Datatype type;

    public Datatype getType() {
        return type;
    }

    public void setType(Datatype type) {
        this.type = type;
    }

    private Boolean isQueued;

    public Boolean getIsQueued() {
        return isQueued;
    }

    public void setIsQueued(Boolean isQueued) {
        this.isQueued = isQueued;
    }
}
