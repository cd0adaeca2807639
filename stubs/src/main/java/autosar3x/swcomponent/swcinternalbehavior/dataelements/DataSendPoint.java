/* Stand-in for the host tool's AUTOSAR 3.x metamodel: plain, just enough for the plug-in to run. */
package autosar3x.swcomponent.swcinternalbehavior.dataelements;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import autosar3x.swcomponent.swcinternalbehavior.dataelements.instanceref.DataSendPointDataElement;

public class DataSendPoint extends Identifiable {
    public DataSendPoint(String shortName) {
        super(shortName);
    }
    private DataSendPointDataElement dataElement;

    public DataSendPointDataElement getDataElement() {
        return dataElement;
    }

    public void setDataElement(DataSendPointDataElement dataElement) {
        this.dataElement = dataElement;
    }
}
