/* Stand-in for the host tool's AUTOSAR 3.x metamodel: plain, just enough for the plug-in to run. */
package autosar3x.swcomponent.portinterface;

import java.util.ArrayList;
import java.util.List;

public class SenderReceiverInterface extends PortInterface {
    public SenderReceiverInterface(String shortName) {
        super(shortName);
    }
    private final List<DataElementPrototype> dataElements = new ArrayList<DataElementPrototype>();

    public List<DataElementPrototype> getDataElements() {
        return dataElements;
    }
}
