package com.g1.dcg.server.perfmon;

/**
 * Stand-in for the host server's performance monitor: adds up the time spent between start and
 * stop, and counts the start/stop pairs.
 */
public class Monitor {
    private final String name;
    private long startNanos;
    private long elapsedNanos;
    private long count;

    Monitor(String name) {
        this.name = name;
    }

    public void start() {
        startNanos = System.nanoTime();
    }

    public void stop() {
        elapsedNanos += System.nanoTime() - startNanos;
        count++;
    }
}
