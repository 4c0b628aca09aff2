/*
 * Runs an Elasticsearch percentiles aggregation over one field of the store's index and returns
 * each percent with its computed value, plus the indexed document count. The percents come from a
 * comma-separated option; without it, the aggregation uses the library's default percents.
 * Previews return no rows and only echo the request's stats name and target.
 */
package com.pb.spectrum.profiling.core.aggregator;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;
import com.pb.spectrum.profiling.common.results.PreviewRequest;
import com.pb.spectrum.profiling.common.results.PreviewResults;
import com.pb.spectrum.profiling.core.aggregator.config.AggregatorConfiguration;

import java.util.Arrays;
import java.util.Iterator;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.metrics.ValuesSourceMetricsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.percentiles.Percentile;
import org.elasticsearch.search.aggregations.metrics.percentiles.Percentiles;

/**
 * Aggregator to find the percentiles value.
 *
 *
 */
public class PercentileAggregator implements Aggregator {

    /**
     * Option key holding the comma-separated percents, e.g. "25,50,75"; the same string is echoed
     * back in the results options.
     */
    public static final String PERCENTS = "PERCENTILE_PERCENTS";

    @Override
    public AggregationResults getResults(AggregatorConfiguration aggregatorConfiguration) throws ProfilingException {

        AggregationResultsImpl aggregationResults = new AggregationResultsImpl();
        ValuesSourceMetricsAggregationBuilder percentileAggregationBuilder = null;
        // getOptions() is checked first because the options map itself may be null.
        if(aggregatorConfiguration.getOptions() != null && aggregatorConfiguration.getOptions().get(PERCENTS) != null) {
            String percents = (String) aggregatorConfiguration.getOptions().get(PERCENTS);
            String[] percentsArray = percents.split(",");
            // Each piece goes through Double.parseDouble, which trims surrounding spaces, so "25,
            // 50" parses. An empty piece, as in "25,,75", throws NumberFormatException.
            double[] doubleValues = Arrays.stream(percentsArray).mapToDouble(Double::parseDouble).toArray();
            percentileAggregationBuilder = AggregationBuilders
                    .percentiles("percentile")
                    .percentiles(doubleValues)
                    .field(aggregatorConfiguration.getEsFieldSchema().getIndexFieldName());
            aggregationResults.addOption(PERCENTS, percents);
        } else {
            percentileAggregationBuilder = AggregationBuilders
                    .percentiles("percentile")
                    .field(aggregatorConfiguration.getEsFieldSchema().getIndexFieldName());
        }
        // No query is set, so the aggregation covers the whole index. actionGet blocks until the
        // response arrives.
        SearchResponse percentileSearchResponse = aggregatorConfiguration.getProfilingStoreClient().getTransportClient().prepareSearch(aggregatorConfiguration.getProfilingStoreClient().getIndexName()).addAggregation(percentileAggregationBuilder).execute().actionGet();
        // The aggregation is looked up by the same name, "percentile", that it was registered
        // under in either branch.
        Percentiles percentiles = percentileSearchResponse.getAggregations().get("percentile");

        Iterator<Percentile> percentileIterator = percentiles.iterator();
        //Add all percentile values to aggregation results
        while(percentileIterator.hasNext()) {
            Percentile aggregatedPercentile = percentileIterator.next();
            // Each percent becomes its result key through Double.toString, so a requested 50 is
            // stored under "50.0".
            aggregationResults.addResult(Double.toString(aggregatedPercentile.getPercent()), aggregatedPercentile.getValue());
        }
        aggregationResults.setTotalRecordCount(aggregatorConfiguration.getProfilingStoreClient().getIndexedDocumentCount());
        return aggregationResults;
    }

    /**
     * Returns no preview rows; only the stats name and preview target are copied from the request.
     */
    @Override
    public PreviewResults getPreview(ProfilingStoreClient profilingStoreClient, PreviewRequest previewRequest) throws ProfilingException {
        PreviewResults previewResults = new PreviewResults();
        previewResults.setStatsName(previewRequest.getStatsName());
        previewResults.setPreviewFor(previewRequest.getPreviewFor());
        return previewResults;
    }
}
