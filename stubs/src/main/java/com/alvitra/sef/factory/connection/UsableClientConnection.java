package com.alvitra.sef.factory.connection;

/** Stand-in for the AlviTra fabric: a client connection that offers a connection service. */
public interface UsableClientConnection {
    FactoryConnectionService createConnectionService();

    Object createSOQLExecutor();

    Object createSobjectAccessor();
}
