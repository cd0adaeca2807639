/* Stand-in for the host tool's AUTOSAR 3.x metamodel: plain, just enough for the plug-in to run. */
package autosar3x.swcomponent.components;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import autosar3x.swcomponent.swcimplementation.SwcImplementation;
import autosar3x.swcomponent.swcinternalbehavior.InternalBehavior;
import java.util.ArrayList;
import java.util.List;

public class AtomicSoftwareComponentType extends Identifiable {
    public AtomicSoftwareComponentType(String shortName) {
        super(shortName);
    }
    private final List<PortPrototype> ports = new ArrayList<PortPrototype>();

    public List<PortPrototype> getPorts() {
        return ports;
    }

    private InternalBehavior internalBehavior;

    public InternalBehavior getInternalBehavior() {
        return internalBehavior;
    }

    public void setInternalBehavior(InternalBehavior internalBehavior) {
        this.internalBehavior = internalBehavior;
    }

    private SwcImplementation implementation;

    public SwcImplementation getImplementation() {
        return implementation;
    }

    public void setImplementation(SwcImplementation implementation) {
        this.implementation = implementation;
    }
}
