package com.pb.spectrum.profiling.core;

import com.pb.spectrum.profiling.common.ProfilingException;

/**
 * Wrapper class for exceptions generated in Profiling Core
 */
public class ProfilingCoreException extends ProfilingException {
    /**
     * Passes the throwable on to the ProfilingException constructor.
     */
    public ProfilingCoreException(Throwable e) {
        super(e);
    }
}
