/*
 * Shared contract for per-run metadata, exposing the run identifier.
 */
package com.pb.spectrum.profiling.core.metadata;

public interface EntityRuntimeMetadata {

    public String getRunID();
}
