package com.pb.spectrum.profiling.core;

import com.pb.spectrum.profiling.common.ProfilingException;

/**
 * Responsible for generating an ES schema for the profiling store
 */
public interface ProfilingStoreSchemaGenerator {

    /**
     * Generates profiling store schema
     *
     * @param runTimeInputs Generated runtime inputs
     * @return Profiling Store Schema consisting of profiling store metadata details
     * @throws ProfilingException Throws exception when profiling store schema cannot be generated
     */
    ProfilingStoreSchema generateSchema(final ProfilingRuntimeSettings runTimeInputs) throws ProfilingException;
}
