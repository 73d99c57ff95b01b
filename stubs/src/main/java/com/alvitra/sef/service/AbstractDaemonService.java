package com.alvitra.sef.service;

import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.sdo.excp.ServiceFrameworkException;

/** Stand-in for the AlviTra fabric: start runs doRepeatableServiceLogic in a loop on its own thread until destroy. */
public abstract class AbstractDaemonService extends AbstractService implements Runnable {
    private volatile boolean running;

    @Override
    public void start() throws ServiceFrameworkException {
        running = true;
        FabricThreadManager.getInstance().createThread("SVC:" + ctx.getName(), "Daemon service " + ctx.getName(), this).start();
    }

    public void run() {
        while (running)
            doRepeatableServiceLogic();
    }

    @Override
    public void destroy() throws ServiceFrameworkException {
        running = false;
    }

    protected abstract void doRepeatableServiceLogic();

    /** How long a standby instance waits between checks; this stand-in runs no standby instances. */
    protected long getPassiveIterationInterval() {
        return 0L;
    }
}
