package com.alvitra.sef.service;

/** Stand-in for the AlviTra fabric: why a service is suspect, and who said so. */
public class SuspectState {
    private final SuspectStateOriginator originator;
    private final String message;

    SuspectState(SuspectStateOriginator originator, String message) {
        this.originator = originator;
        this.message = message;
    }

    @Override
    public String toString() {
        return originator + ": " + message;
    }

    public static class SuspectStateOriginator {
        private final String name;

        private SuspectStateOriginator(String name) {
            this.name = name;
        }

        public static SuspectStateOriginator service() {
            return new SuspectStateOriginator("service");
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
