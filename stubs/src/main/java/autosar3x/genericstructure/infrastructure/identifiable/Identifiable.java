/* Stand-in for the host tool's AUTOSAR 3.x metamodel: plain, just enough for the plug-in to run. */
package autosar3x.genericstructure.infrastructure.identifiable;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

public class Identifiable extends MinimalEObjectImpl.Container {
    private String shortName;
    /** Persistence info of the element (GMUtil). */
    public final Map<String, String> persistanceInfo = new HashMap<String, String>();

    public Identifiable() {
    }

    public Identifiable(String shortName) {
        this.shortName = shortName;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + shortName;
    }
}
