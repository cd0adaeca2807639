/* Stand-in for the host tool's AUTOSAR 3.x metamodel: plain, just enough for the plug-in to run. */
package autosar3x.swcomponent.swcinternalbehavior.interrunnablevariables;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import autosar3x.swcomponent.datatype.datatypes.Datatype;

public class InterRunnableVariable extends Identifiable {
    /** Value 0: implicit, 1: explicit. */
    public enum CommunicationApproach {
        IMPLICIT, EXPLICIT;

        public int getValue() {
            return ordinal();
        }
    }

    private Datatype type;
    private CommunicationApproach communicationApproach = CommunicationApproach.IMPLICIT;

    public Datatype getType() {
        return type;
    }

    public CommunicationApproach getCommunicationApproach() {
        return communicationApproach;
    }
}
