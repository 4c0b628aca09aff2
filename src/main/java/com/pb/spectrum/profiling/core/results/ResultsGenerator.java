/*
 * Contract for producing profiling output from the store: getStats builds statistics from one
 * entity's run metadata, and getPreview answers a preview request. An implementation may require a
 * particular metadata subtype; the column implementation casts to field metadata.
 */
package com.pb.spectrum.profiling.core.results;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.results.PreviewRequest;
import com.pb.spectrum.profiling.common.results.PreviewResults;
import com.pb.spectrum.profiling.common.stats.Statistics;
import com.pb.spectrum.profiling.core.metadata.EntityRuntimeMetadata;

import java.util.List;

public interface ResultsGenerator {

    List<Statistics> getStats(ProfilingStoreClient profilingStoreClient, EntityRuntimeMetadata entityRuntimeMetadata) throws ProfilingException;

    PreviewResults getPreview(ProfilingStoreClient profilingStoreClient, PreviewRequest previewRequest) throws ProfilingException;
}
