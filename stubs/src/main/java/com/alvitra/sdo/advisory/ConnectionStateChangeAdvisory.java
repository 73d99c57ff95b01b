package com.alvitra.sdo.advisory;

import com.alvitra.sdo.enums.ConnectionState;

/** Stand-in for the AlviTra fabric: the advisory telling of a connection's new state. */
public class ConnectionStateChangeAdvisory {
    private String componentName;
    private String connectionName;
    private String connectionUrl;
    private String eventKey;
    private String message;
    private ConnectionState state;

    public void setComponentName(String componentName) { this.componentName = componentName; }

    public void setConnectionName(String connectionName) { this.connectionName = connectionName; }

    public void setConnectionUrl(String connectionUrl) { this.connectionUrl = connectionUrl; }

    public void setEventKey(String eventKey) { this.eventKey = eventKey; }

    public String getMessage() { return message; }

    public void setMessage(String message) { this.message = message; }

    public ConnectionState getState() { return state; }

    public void setState(ConnectionState state) { this.state = state; }

    @Override
    public String toString() {
        return "advisory " + (componentName != null ? componentName + " " : "") + connectionName + " " + state
                + (eventKey != null ? " [" + eventKey + "]" : "") + (message != null ? ": " + message : "")
                + (connectionUrl != null ? " (" + connectionUrl + ")" : "");
    }
}
