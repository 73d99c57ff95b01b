package com.alvitra.sef.factory.connection;

import com.alvitra.slex.MFSession;

/** Stand-in for the AlviTra fabric: a session opened on a connection service. */
public class FactoryConnectionMFSession implements MFSession {
    private final FactoryConnectionComponent<?> component;

    public FactoryConnectionMFSession(FactoryConnectionComponent<?> component) {
        this.component = component;
    }

    public FactoryConnectionComponent<?> getComponent() { return component; }
}
