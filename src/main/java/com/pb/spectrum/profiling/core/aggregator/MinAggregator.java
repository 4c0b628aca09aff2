/*
 * Reports the smallest value of one indexed field, taken from the extended statistics the store
 * client computes for that field, together with the total indexed document count. When the field's
 * schema type is "date", the results are tagged with the java.util.Date class name. An optional
 * chart image name is carried over from the configuration options into the results.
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

/**
 * Aggregator to find the minimum value.
 *
 */
public class MinAggregator implements Aggregator {

    @Override
    public AggregationResults getResults(AggregatorConfiguration aggregatorConfiguration) throws ProfilingException {
        ESFieldSchema esFieldSchema  = aggregatorConfiguration.getEsFieldSchema();
        ProfilingStoreClient profilingStoreClient = aggregatorConfiguration.getProfilingStoreClient();
        AggregationResults aggregationResults = new AggregationResultsImpl();

        // The ExtendedStats response also carries the variance, standard deviation and sum of
        // squares; only the minimum is kept here.
        ExtendedStats extendedStats = profilingStoreClient.getStatisticalAggregations(esFieldSchema);
        aggregationResults.setTotalRecordCount(profilingStoreClient.getIndexedDocumentCount());
        aggregationResults.addResult("pb.metadata.profiling.server.stats.min", extendedStats.getMin());
        // Only the exact lowercase string "date" triggers the tag; for every other field type the
        // result type stays as the new results object set it.
        if(esFieldSchema.getType().equals("date")) {
            aggregationResults.setType(Date.class.getName());
        }

        // The option is cast to String, so a non-String value raises ClassCastException. When it
        // is absent, the results carry no ImageName option.
        String chartImageName = (String)aggregatorConfiguration.getOption("ImageName");
        if(chartImageName != null) {
            aggregationResults.addOption("ImageName", chartImageName);
        }
        return aggregationResults;
    }
}
