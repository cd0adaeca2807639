/* Stand-in for the host tool's AUTOSAR 3.x metamodel: plain, just enough for the plug-in to run. */
package autosar3x.swcomponent.swcinternalbehavior;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import autosar3x.swcomponent.components.AtomicSoftwareComponentType;
import java.util.ArrayList;
import java.util.List;

public class InternalBehavior extends Identifiable {
    public InternalBehavior(String shortName) {
        super(shortName);
    }
    private AtomicSoftwareComponentType component;

    public AtomicSoftwareComponentType getComponent() {
        return component;
    }

    public void setComponent(AtomicSoftwareComponentType component) {
        this.component = component;
    }

    private final List<RunnableEntity> runnables = new ArrayList<RunnableEntity>();

    public List<RunnableEntity> getRunnables() {
        return runnables;
    }
}
