/*
 * Polls an SFConnection on a dedicated fabric thread, resuming it while its state is RECONNECTING
 * and counting consecutive attempts against the factory's retry limit. The loop ends when stop
 * clears the running flag, or when an interrupt arrives that forceStateCheck did not request.
 * Afterwards it disconnects the connection and stops its own thread.
 */
package com.alvitra.sf.connection;

import com.alvitra.Trace;
import com.alvitra.lib.concurrent.FabricThread;
import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.service.osf.clients.ClientFactory;

public class SFConnectionObserver implements Runnable {
    private SFConnection connection = null;
    /**
     * This is in milliseconds and is passed to Thread.sleep between checks.
     */
    private long connectionCheckInterval = 0;
    private int reconnectRetries = 0;
    private FabricThread<?> executor = null;
    private volatile boolean runnable = false;
    /**
     * This tells run that the next interrupt only cuts the sleep short for an immediate recheck,
     * instead of ending the loop.
     */
    private volatile boolean forceStateCheck = false;
	/**
	 * This counts resume attempts since the last check that found the connection CONNECTED; such a
	 * check resets it to zero.
	 */
	private int reconnectCounter = 0;

    public SFConnectionObserver(SFConnection connection,ClientFactory factory) {
        this.connection = connection;
        this.connectionCheckInterval = factory.getCheckInterval();
        this.reconnectRetries = factory.getReconnectRetries();
        this.executor = 
            FabricThreadManager.getInstance().createThread("SVC:SF.Connection:Observer", "SF connection observer.", this);
    }

    public boolean isActive() {
        return runnable;
    }

    public void start() {
        // runnable is set before the thread starts, so the loop does not exit at once.
        this.runnable = true;
        executor.start();
    }

    public synchronized void stop() {
        this.runnable = false;
        executor.interrupt();
    }

    public void forceStateCheck() {
        this.forceStateCheck = true;
        executor.interrupt();
    }

    public void run() {
        while (runnable) {
            try {
                doExecute();
            } catch (InterruptedException ex) {
                // An interrupt requested by forceStateCheck is consumed, and the loop checks again
                // without waiting; any other interrupt ends the observer.
                if (forceStateCheck && runnable) {
                    forceStateCheck = false;
                } else {
                    stop();
                }
            }
        }
        // runnable is false by now, so disconnect sees the observer inactive and sets CLOSED
        // instead of calling back into stop.
        connection.disconnect();
        executor.stop();
    }

    public void doExecute() throws InterruptedException {
        // A limit of zero or less means unlimited retries. With a limit of 3, three resume
        // attempts in a row are made, and the next check stops the observer unless the last one
        // connected.
        if (reconnectRetries> 0 && reconnectRetries == reconnectCounter && connection.getState() != ConnectionState.CONNECTED) {
            Trace.logInfo(this, "Number of reconnect retries exceeded. Closing connection '" + connection.getName() + "'.");
            this.stop();
            return;
        }

        // Other states, such as CONNECTING or CLOSING, neither trigger a retry nor reset the
        // counter.
        if (connection.getState() == ConnectionState.RECONNECTING) {
            Trace.logInfo(this, "Attempting to re-establish connection '" + connection.getName() + "'..");
            reconnectCounter++;
            connection.resume();
        } else
        	if (connection.getState() == ConnectionState.CONNECTED) {
        		reconnectCounter = 0;
        		
        		Trace.logDebug(this, "Connection observer query execution OK.");
        	}
        
        
        Thread.sleep(this.connectionCheckInterval);
    }
}
