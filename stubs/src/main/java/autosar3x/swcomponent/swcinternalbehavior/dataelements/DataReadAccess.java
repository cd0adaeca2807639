/* Stand-in for the host tool's AUTOSAR 3.x metamodel: plain, just enough for the plug-in to run. */
package autosar3x.swcomponent.swcinternalbehavior.dataelements;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import autosar3x.swcomponent.swcinternalbehavior.dataelements.instanceref.DataReadAccessDataElement;

public class DataReadAccess extends Identifiable {
    public DataReadAccess(String shortName) {
        super(shortName);
    }
    private DataReadAccessDataElement dataElement;

    public DataReadAccessDataElement getDataElement() {
        return dataElement;
    }

    public void setDataElement(DataReadAccessDataElement dataElement) {
        this.dataElement = dataElement;
    }
}
