/*
 * Reports the largest value of one indexed field, taken from the store's extended statistics,
 * together with the indexed document count. Histogram aggregators read the max key it sets.
 */
package com.pb.spectrum.profiling.core.aggregator;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.datastore.elastic.ESFieldSchema;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;
import com.pb.spectrum.profiling.core.aggregator.config.AggregatorConfiguration;

import java.util.Date;

import org.elasticsearch.search.aggregations.metrics.stats.extended.ExtendedStats;

public class MaxAggregator implements Aggregator {

    @Override
    public AggregationResults getResults(AggregatorConfiguration aggregatorConfiguration) throws ProfilingException {
        AggregationResults aggregationResults = new AggregationResultsImpl();
        ESFieldSchema esFieldSchema = aggregatorConfiguration.getEsFieldSchema();
        ProfilingStoreClient profilingStoreClient = aggregatorConfiguration.getProfilingStoreClient();
        // The store computes the full extended statistics for the field, and only the maximum is
        // used here.
        ExtendedStats extendedStats = profilingStoreClient.getStatisticalAggregations(esFieldSchema);
        aggregationResults.setTotalRecordCount(profilingStoreClient.getIndexedDocumentCount());
        // The histogram aggregators read this key and cast its value to Number.
        aggregationResults.addResult("pb.metadata.profiling.server.stats.max", extendedStats.getMax());
        if (esFieldSchema.getType().equals("date")) {
            aggregationResults.setType(Date.class.getName());
        }
        // Only an "ImageName" option is copied into the results; other options are not.
        String chartImageName = (String) aggregatorConfiguration.getOption("ImageName");
        if (chartImageName != null) {
            aggregationResults.addOption("ImageName",chartImageName);
        }
        return aggregationResults;
    }
}
