package com.pb.spectrum.profiling.common;

/**
 * Raised when profiling a table, or reading its statistics, fails.
 */
public class ProfilingException extends Exception {

    public ProfilingException(String message) {
        super(message);
    }

    public ProfilingException(Throwable cause) {
        super(cause);
    }
}
