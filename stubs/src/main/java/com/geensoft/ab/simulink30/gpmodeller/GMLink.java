/* Stand-in for the host tool's graph model (gpmodeller): plain, just enough for the plug-in to run. */
package com.geensoft.ab.simulink30.gpmodeller;

public class GMLink extends GMObject {
    private GMInstancePort srcPort;
    private GMInstancePort destPort;

    public GMInstancePort getSrcPort() {
        return srcPort;
    }

    public void setSrcPort(GMInstancePort srcPort) {
        this.srcPort = srcPort;
    }

    public GMInstancePort getDestPort() {
        return destPort;
    }

    public void setDestPort(GMInstancePort destPort) {
        this.destPort = destPort;
    }

    public String getInstanciationWay() {
        return "/" + getName();
    }
}
