package com.alvitra.service.osf.clients;

/** Stand-in for the AlviTra fabric: a client factory that is not configured. */
public class ClientFactoryConfigurationException extends Exception {
    public ClientFactoryConfigurationException(String message) { super(message); }
}
