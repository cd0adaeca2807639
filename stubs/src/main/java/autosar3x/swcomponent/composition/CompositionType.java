/* Stand-in for the host tool's AUTOSAR 3.x metamodel: plain, just enough for the plug-in to run. */
package autosar3x.swcomponent.composition;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import java.util.ArrayList;
import java.util.List;

public class CompositionType extends Identifiable {
    public CompositionType() {
    }

    public CompositionType(String shortName) {
        super(shortName);
    }
    private final List<Identifiable> components = new ArrayList<Identifiable>();

    public List<Identifiable> getComponents() {
        return components;
    }
}
