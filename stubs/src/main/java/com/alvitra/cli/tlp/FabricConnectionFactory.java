package com.alvitra.cli.tlp;

import com.alvitra.runtime.RuntimeContext;

/** Stand-in for the AlviTra fabric: connections to the runtime's fabric. */
public class FabricConnectionFactory {
    public FabricConnection createConnection() {
        return new FabricConnection(RuntimeContext.getInstance().getFabric());
    }
}
