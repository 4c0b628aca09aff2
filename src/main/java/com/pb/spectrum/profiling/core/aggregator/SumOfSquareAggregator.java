/*
 * Reports the sum of the squared values of one field, taken from the store client's extended
 * statistics, together with the indexed document count. Previews return no rows and only echo the
 * stats name and target.
 */
package com.pb.spectrum.profiling.core.aggregator;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.datastore.elastic.ESFieldSchema;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;
import com.pb.spectrum.profiling.common.results.PreviewRequest;
import com.pb.spectrum.profiling.common.results.PreviewResults;
import com.pb.spectrum.profiling.core.aggregator.config.AggregatorConfiguration;

import org.elasticsearch.search.aggregations.metrics.stats.extended.ExtendedStats;

/**
 * Aggregator to find the sum of square value for given values.
 *
 */
public class SumOfSquareAggregator implements Aggregator {

    /**
     * Result key for the single value; it is a plain word, unlike the dotted keys of the other
     * statistics aggregators.
     */
    private final String STATS_SUM_OF_SQR = "Sumofsquares";


    @Override
    public AggregationResults getResults(AggregatorConfiguration aggregatorConfiguration) throws ProfilingException {

        ESFieldSchema esFieldSchema  = aggregatorConfiguration.getEsFieldSchema();
        ProfilingStoreClient profilingStoreClient = aggregatorConfiguration.getProfilingStoreClient();
        AggregationResults aggregationResults = new AggregationResultsImpl();

        // The sum of squares is the sum of x² over the field's values; e.g. the values 1, 2 and 3
        // give 1 + 4 + 9 = 14.
        ExtendedStats extendedStats = profilingStoreClient.getStatisticalAggregations(esFieldSchema);
        aggregationResults.setTotalRecordCount(profilingStoreClient.getIndexedDocumentCount());
        // No ImageName option is copied here, unlike in the variance and standard deviation
        // aggregators.
        aggregationResults.addResult(STATS_SUM_OF_SQR, extendedStats.getSumOfSquares());
        return aggregationResults;
    }

    /**
     * No preview rows for this statistic; only the stats name and preview target are echoed back.
     */
    @Override
    public PreviewResults getPreview(ProfilingStoreClient profilingStoreClient, PreviewRequest previewRequest) {
        PreviewResults previewResults = new PreviewResults();
        previewResults.setStatsName(previewRequest.getStatsName());
        previewResults.setPreviewFor(previewRequest.getPreviewFor());
        return previewResults;

    }
}
