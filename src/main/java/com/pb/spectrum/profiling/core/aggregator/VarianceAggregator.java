/*
 * Reports the variance of one field, taken from the extended statistics the store client computes,
 * together with the indexed document count. An optional chart image name is carried over from the
 * configuration options.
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
 * Aggregator to find variance of the values.
 *
 */
public class VarianceAggregator implements Aggregator {

    @Override
    public AggregationResults getResults(AggregatorConfiguration aggregatorConfiguration) throws ProfilingException {

        ESFieldSchema esFieldSchema  = aggregatorConfiguration.getEsFieldSchema();
        ProfilingStoreClient profilingStoreClient = aggregatorConfiguration.getProfilingStoreClient();
        AggregationResults aggregationResults = new AggregationResultsImpl();

        // The same ExtendedStats call also supplies the minimum, standard deviation and sum of
        // squares; only the variance is kept here.
        ExtendedStats extendedStats = profilingStoreClient.getStatisticalAggregations(esFieldSchema);
        aggregationResults.setTotalRecordCount(profilingStoreClient.getIndexedDocumentCount());
        // The variance is the square of the standard deviation reported by the sibling aggregator
        // from the same statistics; e.g. a standard deviation of 3.0 goes with a variance of 9.0.
        aggregationResults.addResult("pb.metadata.profiling.server.stats.variance", extendedStats.getVariance());
        // The option is cast to String, so a non-String value raises ClassCastException. When it
        // is absent, the results carry no ImageName option.
        String chartImageName = (String)aggregatorConfiguration.getOption("ImageName");
        if(chartImageName != null) {
            aggregationResults.addOption("ImageName", chartImageName);
        }
        return aggregationResults;
    }

    /**
     * No preview rows for this statistic; only the stats name and preview target are echoed back.
     */
    @Override
    public PreviewResults getPreview(ProfilingStoreClient profilingStoreClient, PreviewRequest previewRequest) {
        // Unlike the unique-count preview, the request's value is not echoed back.
        PreviewResults previewResults = new PreviewResults();
        previewResults.setStatsName(previewRequest.getStatsName());
        previewResults.setPreviewFor(previewRequest.getPreviewFor());
        return previewResults;
    }
}
