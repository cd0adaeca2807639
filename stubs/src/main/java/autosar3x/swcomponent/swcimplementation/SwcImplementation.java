/* Stand-in for the host tool's AUTOSAR 3.x metamodel: plain, just enough for the plug-in to run. */
package autosar3x.swcomponent.swcimplementation;

import autosar3x.commonstructure.implementation.Code;
import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import java.util.ArrayList;
import java.util.List;

public class SwcImplementation extends Identifiable {
    public SwcImplementation(String shortName) {
        super(shortName);
    }
    private final List<Code> codeDescriptors = new ArrayList<Code>();

    public List<Code> getCodeDescriptors() {
        return codeDescriptors;
    }
}
