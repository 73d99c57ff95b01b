package com.alvitra;

/** Stand-in for the AlviTra fabric's trace: lines on stderr; debug lines only with -Dtrace.debug. */
public final class Trace {
    private Trace() {
    }

    public static boolean isDebugEnabled(Class<?> type) {
        return System.getProperty("trace.debug") != null;
    }

    public static void logDebug(Object source, String message) {
        if (isDebugEnabled(null))
            log("DEBUG", source, message);
    }

    public static void logInfo(Object source, String message) {
        log("INFO", source, message);
    }

    public static void logError(Object source, String message) {
        log("ERROR", source, message);
    }

    public static void logException(Object source, Throwable exception, boolean printStackTrace) {
        log("ERROR", source, exception.toString());
        if (printStackTrace)
            exception.printStackTrace();
    }

    private static void log(String level, Object source, String message) {
        Class<?> type = source instanceof Class ? (Class<?>) source : source.getClass();
        System.err.println(level + " " + type.getSimpleName() + ": " + message);
    }
}
