package com.alvitra.cli.ds;

import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.sef.dataspace.DataspaceComponentException;

import java.util.Set;

/** Stand-in for the AlviTra fabric: access to one dataspace's collections. */
public class DataspaceAccessor {
    private final Set<String> collections;
    private volatile boolean closed;

    public DataspaceAccessor(Set<String> collections) {
        this.collections = collections;
    }

    /** Null for a name the dataspace does not hold. */
    public DataCollection lookupCollection(String name) throws DataspaceComponentException {
        if (closed)
            throw new DataspaceComponentException("The dataspace accessor is closed.");
        return collections.contains(name) ? new DataCollection(name) : null;
    }

    public void close() throws FabricConnectionException {
        closed = true;
    }
}
