/*
 * Keeps the frequency buckets whose share of all indexed documents exceeds a percentage threshold.
 * Documents not covered by any bucket are reported as Invalid. The threshold comes from the
 * semantic limit option and defaults to 0; it is written back into the configuration and into the
 * results. A preview of Invalid reuses the completeness aggregator's missing-row search, and every
 * other value goes to the inherited frequency preview.
 */
package com.pb.spectrum.profiling.core.aggregator;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;
import com.pb.spectrum.profiling.common.results.PreviewRequest;
import com.pb.spectrum.profiling.common.results.PreviewResults;
import com.pb.spectrum.profiling.core.aggregator.config.AggregatorConfiguration;

import java.util.Map;

/**
 * Aggregator to find the valid semantic types.
 *
 */
public class ValidityAggregator extends FrequencyAggregator {

    @Override
    public AggregationResults getResults(AggregatorConfiguration aggregatorConfiguration) throws ProfilingException {

        // The threshold is a percentage; with the default of 0, any bucket holding at least one
        // document passes.
        int semanticLimit = 0;
        if (aggregatorConfiguration.getOptions() != null && aggregatorConfiguration.getOption("pb.metadata.profiling.server.stats.options.semanticlimit") != null) {
            // The option must hold an Integer; any other type, such as a String, fails the cast
            // with ClassCastException.
            semanticLimit = (int) aggregatorConfiguration.getOption("pb.metadata.profiling.server.stats.options.semanticlimit");
        } else {
            // The default is stored into the caller's configuration, which the following
            // super.getResults call then receives.
            aggregatorConfiguration.addOption("pb.metadata.profiling.server.stats.options.semanticlimit", semanticLimit);
        }

        ProfilingStoreClient profilingStoreClient = aggregatorConfiguration.getProfilingStoreClient();
        AggregationResults frequencyAggregationResult = super.getResults(aggregatorConfiguration);
        AggregationResults semanticAggregationResults = new AggregationResultsImpl();
        // If the frequency results are null or empty, only the limit option is returned, with no
        // total count and no Invalid entry.
        if (frequencyAggregationResult != null) {
            Map<String, Object> valueBasedCount = frequencyAggregationResult.getResults();
            if (valueBasedCount != null && valueBasedCount.size() > 0) {
                semanticAggregationResults.setTotalRecordCount(profilingStoreClient.getIndexedDocumentCount());
                long totalValidCount = 0;
                for (Map.Entry<String, Object> valueBaseCountEntry : valueBasedCount.entrySet()) {
                    long countOfIdentifiedSemanticType = (long) valueBaseCountEntry.getValue();
                    // e.g. 250 of 1000 documents is 25.0 percent. With a limit of 20 the bucket is
                    // kept; with a limit of 25 it is dropped, because the test is strictly greater
                    // than.
                    float percentage = ((float) countOfIdentifiedSemanticType / profilingStoreClient.getIndexedDocumentCount()) * 100;
                    if ((percentage > semanticLimit)) {
                        semanticAggregationResults.addResult(valueBaseCountEntry.getKey(), countOfIdentifiedSemanticType);
                    }
                    // Every bucket adds to the valid total, including those dropped by the
                    // threshold, so Invalid counts only documents outside all buckets; e.g. 1000
                    // documents with buckets of 600 and 250 give Invalid 150.
                    totalValidCount += countOfIdentifiedSemanticType;
                }

                long invalidCount = (profilingStoreClient.getIndexedDocumentCount() - totalValidCount);
                semanticAggregationResults.addResult("Invalid", invalidCount);
            }
        }

        semanticAggregationResults.addOption("pb.metadata.profiling.server.stats.options.semanticlimit", semanticLimit);
        return semanticAggregationResults;
    }

    @Override
    public PreviewResults getPreview(ProfilingStoreClient profilingStoreClient, PreviewRequest previewRequest) throws ProfilingException {
        // A null preview value throws NullPointerException here. The label "Invalid" is passed
        // unchanged to the completeness aggregator's missing-row search.
        if (previewRequest.getValue().equals("Invalid")) {
            CompletenessAggregator completenessAggregator = new CompletenessAggregator();
            return completenessAggregator.getMissingResults(profilingStoreClient, previewRequest);
        } else {
            return super.getPreview(profilingStoreClient, previewRequest);
        }
    }

}
