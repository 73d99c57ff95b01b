package com.alvitra.service.osf.clients;

import com.alvitra.sdo.advisory.ConnectionStateChangeAdvisory;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.excp.ClientException;

/** Stand-in for the AlviTra fabric: a client connection's name, state, listeners and time-out. */
public abstract class AbstractClientConnection {
    protected ClientFactory factory;
    private String name;
    private volatile ConnectionState state = ConnectionState.CLOSED;
    private StateNotificationEventListener stateNotificationEventListener;
    private ExceptionEventListener exceptionEventListener;
    private int timeOut = -1;

    public abstract void init(ClientFactory factory) throws ClientException;

    public abstract void connect() throws ClientException;

    public abstract void disconnect();

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public ConnectionState getState() { return state; }

    /** A change of state is told to the state listener. */
    protected void setState(ConnectionState state) {
        if (this.state == state)
            return;
        this.state = state;
        if (stateNotificationEventListener != null) {
            ConnectionStateChangeAdvisory advisory = new ConnectionStateChangeAdvisory();
            advisory.setConnectionName(name);
            advisory.setState(state);
            advisory.setMessage("Connection state changed to " + state + ".");
            stateNotificationEventListener.onEvent(advisory);
        }
    }

    public StateNotificationEventListener getStateNotificationEventListener() { return stateNotificationEventListener; }

    public void setStateNotificationEventListener(StateNotificationEventListener listener) { this.stateNotificationEventListener = listener; }

    public ExceptionEventListener getExceptionEventListener() { return exceptionEventListener; }

    public void setExceptionEventListener(ExceptionEventListener listener) { this.exceptionEventListener = listener; }

    public void raiseException(Exception exception) {
        if (exceptionEventListener != null)
            exceptionEventListener.onEvent(exception instanceof ClientException ? (ClientException) exception : new ClientException(0, exception));
    }

    public ClientFactory getFactory() { return factory; }

    public void setTimeOut(int timeOut) { this.timeOut = timeOut; }

    public int getTimeOut() { return timeOut; }
}
