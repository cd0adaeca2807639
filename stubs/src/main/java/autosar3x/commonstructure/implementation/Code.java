/* Stand-in for the host tool's AUTOSAR 3.x metamodel: plain, just enough for the plug-in to run. */
package autosar3x.commonstructure.implementation;

import autosar3x.genericstructure.commonpatterns.inlinetextmodel.inlines.Xfile;
import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import java.util.ArrayList;
import java.util.List;

public class Code extends Identifiable {
    public Code(String shortName) {
        super(shortName);
    }
    private final List<Xfile> xfiles = new ArrayList<Xfile>();

    public List<Xfile> getXfiles() {
        return xfiles;
    }
}
