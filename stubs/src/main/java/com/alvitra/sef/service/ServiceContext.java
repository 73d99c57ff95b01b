package com.alvitra.sef.service;

import com.alvitra.Trace;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.advisory.ConnectionStateChangeAdvisory;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.service.osf.clients.ClientFactoryConfigurationException;
import com.alvitra.service.osf.config.ServiceConfigurationException;

import java.util.Map;

/**
 * Stand-in for the AlviTra fabric: a service's name, type and properties. Logs go to stderr,
 * advisories and exceptions to stdout.
 */
public class ServiceContext {
    private final String name;
    private final String type;
    private final Map<String, String> properties;
    private volatile SuspectState suspectState;

    public ServiceContext(String name, String type, Map<String, String> properties) {
        this.name = name;
        this.type = type;
        this.properties = properties;
    }

    public String getName() { return name; }

    public String getType() { return type; }

    public String lookupStringProperty(String key) throws ServiceConfigurationException {
        String value = properties.get(key);
        if (value == null)
            throw new ServiceConfigurationException("Property '" + key + "' of service '" + name + "' is not set.");
        return value;
    }

    public long lookupNumericProperty(String key) throws ServiceConfigurationException {
        String value = lookupStringProperty(key);
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw new ServiceConfigurationException("Property '" + key + "' of service '" + name + "' is not a number: " + value);
        }
    }

    public boolean lookupBooleanProperty(String key) throws ServiceConfigurationException {
        return Boolean.parseBoolean(lookupStringProperty(key).trim());
    }

    /** The factory named by the property's value. */
    public ClientFactory lookupClientFactoryProperty(String key) throws ServiceConfigurationException, ClientFactoryConfigurationException {
        String factoryName = lookupStringProperty(key);
        ClientFactory factory = RuntimeContext.getInstance().getClientFactories().get(factoryName);
        if (factory == null)
            throw new ClientFactoryConfigurationException("No client factory '" + factoryName + "'.");
        return factory;
    }

    public void logInfo(String message) { log("INFO", message); }

    public void logError(String message) { log("ERROR", message); }

    public void logDebug(String message) {
        if (Trace.isDebugEnabled(null))
            log("DEBUG", message);
    }

    private void log(String level, String message) {
        System.err.println(level + " " + name + ": " + message);
    }

    public void raiseAdvisory(ConnectionStateChangeAdvisory advisory) {
        System.out.println(advisory);
    }

    public void raiseException(Exception exception) {
        System.out.println("exception " + type + "." + name + ": " + exception.getMessage());
    }

    public void setSuspectState(SuspectState.SuspectStateOriginator originator, String message) {
        suspectState = new SuspectState(originator, message);
        logError("suspect (" + suspectState + ")");
    }

    public void resetSuspectState(SuspectState.SuspectStateOriginator originator) {
        if (suspectState != null)
            logInfo("no longer suspect (" + originator + ")");
        suspectState = null;
    }
}
