/* Stand-in for the host tool's AUTOSAR 3.x metamodel: plain, just enough for the plug-in to run. */
package autosar3x.swcomponent.components;

import autosar3x.swcomponent.portinterface.PortInterface;

public class PPortPrototype extends PortPrototype {
    public PPortPrototype(String shortName) {
        super(shortName);
    }
    private PortInterface providedInterface;

    public PortInterface getProvidedInterface() {
        return providedInterface;
    }

    public void setProvidedInterface(PortInterface providedInterface) {
        this.providedInterface = providedInterface;
    }
}
