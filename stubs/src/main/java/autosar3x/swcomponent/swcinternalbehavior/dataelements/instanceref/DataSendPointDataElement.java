/* Stand-in for the host tool's AUTOSAR 3.x metamodel: plain, just enough for the plug-in to run. */
package autosar3x.swcomponent.swcinternalbehavior.dataelements.instanceref;

import autosar3x.swcomponent.components.PPortPrototype;
import autosar3x.swcomponent.portinterface.DataElementPrototype;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

public class DataSendPointDataElement extends MinimalEObjectImpl.Container {
    public DataSendPointDataElement(PPortPrototype port, DataElementPrototype dataElementPrototype) {
        this.pPortPrototype = port;
        this.dataElementPrototype = dataElementPrototype;
    }

    private final PPortPrototype pPortPrototype;
    private final DataElementPrototype dataElementPrototype;

    public PPortPrototype getPPortPrototype() {
        return pPortPrototype;
    }

    public DataElementPrototype getDataElementPrototype() {
        return dataElementPrototype;
    }
}
