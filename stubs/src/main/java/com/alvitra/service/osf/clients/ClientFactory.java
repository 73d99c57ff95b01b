package com.alvitra.service.osf.clients;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.excp.ClientException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the AlviTra fabric's client factory, configured from the deployment file's
 * factory.NAME.KEY lines: it makes connections of the configured class and keeps them.
 */
public class ClientFactory {
    private final String name;
    private final Map<String, String> properties;
    private final List<AbstractClientConnection> connections = new ArrayList<>();

    public ClientFactory(String name, Map<String, String> properties) {
        this.name = name;
        this.properties = properties;
    }

    public String getFactoryName() { return name; }

    public String getFactoryType() { return getProperty("type"); }

    /** Any factory key; null when the deployment does not set it. */
    public String getProperty(String key) { return properties.get(key); }

    public String getDefaultUser() { return getProperty("user"); }

    public String getDefaultPassword() { return getProperty("password"); }

    /** Seconds; -1 when not set. */
    public int getConnectionTimeout() { return Integer.parseInt(properties.getOrDefault("timeout", "-1").trim()); }

    public boolean isReliable() { return Boolean.parseBoolean(getProperty("reliable")); }

    /** Milliseconds between two checks of a reliable connection. */
    public long getCheckInterval() { return Long.parseLong(properties.getOrDefault("checkInterval", "10000").trim()); }

    /** Zero or less: no limit. */
    public int getReconnectRetries() { return Integer.parseInt(properties.getOrDefault("reconnectRetries", "0").trim()); }

    /**
     * Makes a connection of the configured class, names it, hands it the runtime's state and
     * exception listeners and initializes it.
     */
    public synchronized AbstractClientConnection createConnection() throws ClientException {
        AbstractClientConnection connection;
        try {
            connection = (AbstractClientConnection) Class.forName(getProperty("connection")).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new ClientException(1001, "Cannot create a connection of factory '" + name + "': " + e, e);
        }
        connection.setName(name + "#" + (connections.size() + 1));
        connection.setStateNotificationEventListener(RuntimeContext.getInstance().getStateNotificationEventListener());
        connection.setExceptionEventListener(RuntimeContext.getInstance().getExceptionEventListener());
        connection.init(this);
        connections.add(connection);
        return connection;
    }

    public synchronized void destroyAll() {
        for (AbstractClientConnection connection : connections)
            connection.disconnect();
        connections.clear();
    }
}
