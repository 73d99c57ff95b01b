package com.alvitra.lib.concurrent;

/** Stand-in for the AlviTra fabric: a named daemon thread. */
public class FabricThread<T extends Runnable> {
    private final Thread thread;

    FabricThread(String name, T target) {
        thread = new Thread(target, name);
        thread.setDaemon(true);
    }

    public void start() {
        thread.start();
    }

    public void interrupt() {
        thread.interrupt();
    }

    /** Interrupts the thread; called from the thread itself it changes nothing, as its run is ending. */
    public void stop() {
        if (Thread.currentThread() != thread)
            thread.interrupt();
    }
}
