package com.g1.dcg.server.perfmon;

/**
 * Stand-in for the host server's performance monitor factory.
 */
public final class MonitorFactory {

    private MonitorFactory() {
    }

    public static Monitor createMonitor(String name) {
        return new Monitor(name);
    }
}
