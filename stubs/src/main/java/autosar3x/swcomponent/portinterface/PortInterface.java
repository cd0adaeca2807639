/* Stand-in for the host tool's AUTOSAR 3.x metamodel: plain, just enough for the plug-in to run. */
package autosar3x.swcomponent.portinterface;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;

public class PortInterface extends Identifiable {
    public PortInterface(String shortName) {
        super(shortName);
    }
}
