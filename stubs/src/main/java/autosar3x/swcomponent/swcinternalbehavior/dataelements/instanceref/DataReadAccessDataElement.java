/* Stand-in for the host tool's AUTOSAR 3.x metamodel: plain, just enough for the plug-in to run. */
package autosar3x.swcomponent.swcinternalbehavior.dataelements.instanceref;

import autosar3x.swcomponent.components.RPortPrototype;
import autosar3x.swcomponent.portinterface.DataElementPrototype;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

public class DataReadAccessDataElement extends MinimalEObjectImpl.Container {
    public DataReadAccessDataElement(RPortPrototype port, DataElementPrototype dataElementPrototype) {
        this.rPortPrototype = port;
        this.dataElementPrototype = dataElementPrototype;
    }

    private final RPortPrototype rPortPrototype;
    private final DataElementPrototype dataElementPrototype;

    public RPortPrototype getRPortPrototype() {
        return rPortPrototype;
    }

    public DataElementPrototype getDataElementPrototype() {
        return dataElementPrototype;
    }
}
