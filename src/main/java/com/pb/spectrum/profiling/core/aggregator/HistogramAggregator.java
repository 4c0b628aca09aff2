/*
 * Builds a numeric histogram of one indexed field and pages through the records that fall in a
 * chosen bucket. getResults takes the bucket width from the configuration's options, or derives
 * one from MaxAggregator and MinAggregator results. It stores a derived width back into the
 * options, so the returned results carry it. getPreview reads that width from the request's
 * statistics options and queries the half-open range that starts at the request value.
 */
package com.pb.spectrum.profiling.core.aggregator;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.ProfilingUtil;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;
import com.pb.spectrum.profiling.common.results.PreviewRequest;
import com.pb.spectrum.profiling.common.results.PreviewResults;
import com.pb.spectrum.profiling.core.aggregator.config.AggregatorConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.histogram.Histogram;
import org.elasticsearch.search.aggregations.bucket.histogram.HistogramBuilder;

public class HistogramAggregator implements Aggregator {

    public static final String HISTOGRAM_INTERVAL = "HistogramInterval";

    @Override
    public AggregationResults getResults(AggregatorConfiguration aggregatorConfiguration) throws ProfilingException {
        long interval;
        // A supplied interval is a String holding a long, and one stored by an earlier call is a
        // Long. Otherwise one is derived and stored back, so results and previews use the same
        // width.
        if (aggregatorConfiguration.getOptions() != null && aggregatorConfiguration.getOption(HISTOGRAM_INTERVAL) != null) {
            String histogramInterval = String.valueOf(aggregatorConfiguration.getOption(HISTOGRAM_INTERVAL));
            interval = Long.parseLong(histogramInterval);
        } else {
            interval = getNumericInterval(aggregatorConfiguration);
            aggregatorConfiguration.addOption(HISTOGRAM_INTERVAL, interval);
        }

        // Buckets are ordered by ascending key. The name "Histogram" must match the name read back
        // below.
        HistogramBuilder histogramBuilder = AggregationBuilders.histogram("Histogram").field(
                aggregatorConfiguration.getEsFieldSchema().getIndexFieldName()).interval(interval)
                .order(Histogram.Order.KEY_ASC);
        SearchResponse sr = aggregatorConfiguration.getProfilingStoreClient().getTransportClient().prepareSearch(aggregatorConfiguration.getProfilingStoreClient().getIndexName()).addAggregation(histogramBuilder).execute().actionGet();
        Histogram histogram = sr.getAggregations().get("Histogram");
        AggregationResults aggregationResults = new AggregationResultsImpl();
        aggregationResults.setTotalRecordCount(aggregatorConfiguration.getProfilingStoreClient().getIndexedDocumentCount());
        // The checked ProfilingException cannot leave the lambda, so it is rethrown wrapped in a
        // RuntimeException.
        histogram.getBuckets().forEach(bucket -> {
            try {
                aggregationResults.addResult(bucket.getKeyAsString(), bucket.getDocCount());
            } catch (ProfilingException e) {
                throw new RuntimeException(e);
            }
        });
        aggregationResults.addOptions(aggregatorConfiguration.getOptions());
        return aggregationResults;
    }

    @Override
    public PreviewResults getPreview(ProfilingStoreClient profilingStoreClient, PreviewRequest previewRequest) throws ProfilingException {
        // The width arrives as a Number, matching the Long stored by getResults. Without one, the
        // width stays 0.
        long interval = 0;
        if (previewRequest.getStatisticsOptions() != null && previewRequest.getStatisticsOptions().get(HISTOGRAM_INTERVAL) != null) {
            Number numberInterval = (Number) previewRequest.getStatisticsOptions().get(HISTOGRAM_INTERVAL);
            interval = numberInterval.longValue();
        }
        long intervalStartVal = Long.valueOf(previewRequest.getValue());
        long intervalEndVal;
        // A range that starts below zero and would pass zero is cut off at 0. For example, a start
        // of -5 with a width of 10 queries from -5 up to 0, not up to 5.
        if (intervalStartVal < 0 && intervalStartVal + interval > 0) {
            intervalEndVal = 0;
        } else {
            intervalEndVal = intervalStartVal + interval;
        }
        // ProfilingUtil adjusts the request's from and to before the page size is taken as their
        // difference.
        ProfilingUtil.checkAndUpdateFromAndToValue(previewRequest);
        int size = previewRequest.getTo() - previewRequest.getFrom();
        // DFS_QUERY_THEN_FETCH gathers cross-shard term statistics first. Only the required fields
        // are fetched, and the matching hits are paged by from and size.
        SearchResponse response = profilingStoreClient.getTransportClient().prepareSearch(previewRequest.getIndexConfiguration().getIndexName())
                .setTypes(previewRequest.getIndexConfiguration().getTypeName())
                .setSearchType(SearchType.DFS_QUERY_THEN_FETCH)
                .setFetchSource(previewRequest.getRequiredFields().toArray(new String[previewRequest.getRequiredFields().size()]), null)
                .setQuery(QueryBuilders.rangeQuery(previewRequest.getFieldName()).gte(intervalStartVal).lt(intervalEndVal))
                .setFrom(previewRequest.getFrom()).setSize(size).execute()
                .actionGet();
        PreviewResults previewResults = new PreviewResults();
        previewResults.setPreviewFor(previewRequest.getPreviewFor());
        previewResults.setStatsName(previewRequest.getStatsName());
        previewResults.setValueForWhichPreviewHasBeenGenerated(previewRequest.getValue());
        List<Map<String, Object>> results = new ArrayList<>();
        for (SearchHit hit : response.getHits()) {
            results.add(hit.getSource());
        }
        previewResults.setResults(results);
        previewResults.setFrom(previewRequest.getFrom());
        previewResults.setTo(previewRequest.getTo());
        return previewResults;
    }


    /**
     * Splits the span between the field's maximum and minimum into 50 buckets. longValue truncates
     * the double statistics, so a maximum of 10.9 counts as 10. For example, max 1000 and min 0
     * give 20.
     */
    private long getNumericInterval(AggregatorConfiguration aggregatorConfiguration) throws ProfilingException {
        MaxAggregator maxAggregator = new MaxAggregator();
        AggregationResults maxAggregationResult = maxAggregator.getResults(aggregatorConfiguration);
        Number number = (Number) maxAggregationResult.getResult("pb.metadata.profiling.server.stats.max");
        long max = number.longValue();

        MinAggregator minAggregator = new MinAggregator();
        AggregationResults minAggregationResult = minAggregator.getResults(aggregatorConfiguration);
        number = (Number) minAggregationResult.getResult("pb.metadata.profiling.server.stats.min");
        long min = number.longValue();

        int histogramSize = 50;
        long interval = (max - min) / histogramSize;
        // A span under 50, such as max 30 and min 0, divides to 0 and is raised to 1, so the
        // histogram always gets a positive width.
        if (interval == 0) {
            interval = 1;
        }
        return interval;
    }
}
