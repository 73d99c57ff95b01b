package com.alvitra.service.osf.config;

/** Stand-in for the AlviTra fabric: a service property that is missing or wrong. */
public class ServiceConfigurationException extends Exception {
    public ServiceConfigurationException(String message) { super(message); }
}
