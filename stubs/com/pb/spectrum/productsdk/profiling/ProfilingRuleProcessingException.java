package com.pb.spectrum.productsdk.profiling;

/**
 * Stand-in for the host's rule SDK: thrown by a rule that cannot initialise or process a row.
 */
public class ProfilingRuleProcessingException extends Exception {

    public ProfilingRuleProcessingException(String message) {
        super(message);
    }

    public ProfilingRuleProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
