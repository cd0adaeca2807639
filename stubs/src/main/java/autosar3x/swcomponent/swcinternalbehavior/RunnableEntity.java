/* Stand-in for the host tool's AUTOSAR 3.x metamodel: plain, just enough for the plug-in to run. */
package autosar3x.swcomponent.swcinternalbehavior;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import autosar3x.swcomponent.swcinternalbehavior.dataelements.DataReadAccess;
import autosar3x.swcomponent.swcinternalbehavior.dataelements.DataReceivePoint;
import autosar3x.swcomponent.swcinternalbehavior.dataelements.DataSendPoint;
import autosar3x.swcomponent.swcinternalbehavior.dataelements.DataWriteAccess;
import java.util.ArrayList;
import java.util.List;

public class RunnableEntity extends Identifiable {
    public RunnableEntity(String shortName) {
        super(shortName);
    }
    private String symbol;

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    private InternalBehavior internalBehavior;

    public InternalBehavior getInternalBehavior() {
        return internalBehavior;
    }

    public void setInternalBehavior(InternalBehavior internalBehavior) {
        this.internalBehavior = internalBehavior;
    }

    private final List<DataReadAccess> dataReadAccess = new ArrayList<DataReadAccess>();

    public List<DataReadAccess> getDataReadAccess() {
        return dataReadAccess;
    }

    private final List<DataWriteAccess> dataWriteAccess = new ArrayList<DataWriteAccess>();

    public List<DataWriteAccess> getDataWriteAccess() {
        return dataWriteAccess;
    }

    private final List<DataReceivePoint> dataReceivePoints = new ArrayList<DataReceivePoint>();

    public List<DataReceivePoint> getDataReceivePoints() {
        return dataReceivePoints;
    }

    private final List<DataSendPoint> dataSendPoints = new ArrayList<DataSendPoint>();

    public List<DataSendPoint> getDataSendPoints() {
        return dataSendPoints;
    }
}
