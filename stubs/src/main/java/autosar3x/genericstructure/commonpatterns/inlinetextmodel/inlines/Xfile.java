/* Stand-in for the host tool's AUTOSAR 3.x metamodel: plain, just enough for the plug-in to run. */
package autosar3x.genericstructure.commonpatterns.inlinetextmodel.inlines;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import autosar3x.swcomponent.swcinternalbehavior.RunnableEntity;

public class Xfile extends Identifiable {
    public Xfile(String shortName) {
        super(shortName);
    }

    /** Location of the file in the file system. */
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    private RunnableEntity runnable;

    public RunnableEntity getRunnable() {
        return runnable;
    }

    public void setRunnable(RunnableEntity runnable) {
        this.runnable = runnable;
    }
}
