/* Stand-in for the host tool's AUTOSAR 3.x metamodel: plain, just enough for the plug-in to run. */
package autosar3x.swcomponent.swcinternalbehavior.dataelements;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import autosar3x.swcomponent.swcinternalbehavior.dataelements.instanceref.DataWriteAccessDataElement;

public class DataWriteAccess extends Identifiable {
    public DataWriteAccess(String shortName) {
        super(shortName);
    }
    private DataWriteAccessDataElement dataElement;

    public DataWriteAccessDataElement getDataElement() {
        return dataElement;
    }

    public void setDataElement(DataWriteAccessDataElement dataElement) {
        this.dataElement = dataElement;
    }
}
