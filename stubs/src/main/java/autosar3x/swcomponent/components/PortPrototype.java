/* Stand-in for the host tool's AUTOSAR 3.x metamodel: plain, just enough for the plug-in to run. */
package autosar3x.swcomponent.components;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;

public class PortPrototype extends Identifiable {
    public PortPrototype(String shortName) {
        super(shortName);
    }
}
