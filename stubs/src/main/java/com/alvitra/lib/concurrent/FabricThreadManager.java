package com.alvitra.lib.concurrent;

/** Stand-in for the AlviTra fabric's thread manager. */
public class FabricThreadManager {
    private static final FabricThreadManager INSTANCE = new FabricThreadManager();

    public static FabricThreadManager getInstance() {
        return INSTANCE;
    }

    public <T extends Runnable> FabricThread<T> createThread(String name, String description, T target) {
        return new FabricThread<>(name, target);
    }
}
