/* Stand-in for the host tool's AUTOSAR 3.x metamodel: plain, just enough for the plug-in to run. */
package autosar3x.swcomponent.components;

import autosar3x.swcomponent.portinterface.PortInterface;

public class RPortPrototype extends PortPrototype {
    public RPortPrototype(String shortName) {
        super(shortName);
    }
    private PortInterface requiredInterface;

    public PortInterface getRequiredInterface() {
        return requiredInterface;
    }

    public void setRequiredInterface(PortInterface requiredInterface) {
        this.requiredInterface = requiredInterface;
    }
}
