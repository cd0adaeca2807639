/* Stand-in for the host tool's AUTOSAR 3.x metamodel: plain, just enough for the plug-in to run. */
package autosar3x.swcomponent.swcinternalbehavior.dataelements;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import autosar3x.swcomponent.swcinternalbehavior.dataelements.instanceref.DataReceivePointDataElement;

public class DataReceivePoint extends Identifiable {
    public DataReceivePoint(String shortName) {
        super(shortName);
    }
    private DataReceivePointDataElement dataElement;

    public DataReceivePointDataElement getDataElement() {
        return dataElement;
    }

    public void setDataElement(DataReceivePointDataElement dataElement) {
        this.dataElement = dataElement;
    }
}
