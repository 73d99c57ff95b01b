package com.alvitra.sef.factory.connection;

import com.alvitra.slex.DSLComponent;

/** Stand-in for the AlviTra fabric: the DSL component of a connection service. */
public class FactoryConnectionComponent<T extends FactoryConnectionService> extends DSLComponent<T> {
    public FactoryConnectionComponent(T service) {
        super(service);
    }

    public T getFactoryService() { return getCallable(); }
}
