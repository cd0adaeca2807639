/* Stand-in for the host tool's AUTOSAR 3.x metamodel: plain, just enough for the plug-in to run. */
package autosar3x.swcomponent.datatype.datatypes;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;

public class Datatype extends Identifiable {
    public Datatype(String shortName) {
        super(shortName);
    }
}
