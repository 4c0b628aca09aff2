/*
 * Builds a date histogram of one indexed field and pages through the records that fall in a chosen
 * bucket. getResults reads the bucket width from the configuration's options or derives it from
 * the field's maximum and minimum through MaxAggregator and MinAggregator. It writes the derived
 * width back into the options, so the returned results carry it. getPreview reads that width from
 * the request's statistics options and turns the bucket start in the request value into a range
 * query.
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
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.Histogram;

/**
 * Widths are whole milliseconds, because date values are aggregated as epoch milliseconds.
 */
class DateHistogramAggregator implements Aggregator {

    public static final String DATE_HISTOGRAM_INTERVAL = "DateHistogramInterval";

    @Override
    public AggregationResults getResults(AggregatorConfiguration aggregatorConfiguration) throws
            ProfilingException {
        AggregationResults aggregationResults = new AggregationResultsImpl();

        long interval;
        // With no interval option, a width is derived and stored back as a Long, so a later call
        // on the same configuration parses it instead of querying maximum and minimum again.
        if (aggregatorConfiguration.getOptions() == null || aggregatorConfiguration.getOption(DATE_HISTOGRAM_INTERVAL) == null) {
            interval = getNumericInterval(aggregatorConfiguration);
            aggregatorConfiguration.addOption(DATE_HISTOGRAM_INTERVAL, interval);
        } else {
            String intervalOption = String.valueOf(aggregatorConfiguration.getOption(DATE_HISTOGRAM_INTERVAL));
            // A supplied interval is a String, and one stored by an earlier call a Long, holding a
            // whole number of milliseconds that may pass the int range.
            interval = Long.parseLong(intervalOption);
        }

        // A width of 0 arises when the field spans under 50 ms, for example a span of 49 gives 49
        // / 50 = 0. In that case no search is run and the results carry neither buckets, type nor
        // options.
        if (interval != 0) {
            // The aggregation name "Histogram" must match the name used to read it back from the
            // response.
            DateHistogramBuilder dateHistogramBuilder = AggregationBuilders.dateHistogram("Histogram").field(
                    aggregatorConfiguration.getEsFieldSchema().getIndexFieldName()).interval(interval)
                    .order(Histogram.Order.KEY_ASC);
            SearchResponse sr = aggregatorConfiguration.getProfilingStoreClient().getTransportClient().prepareSearch(aggregatorConfiguration.getProfilingStoreClient().getIndexName()).addAggregation(dateHistogramBuilder).execute().actionGet();
            Histogram histogram = sr.getAggregations().get("Histogram");
            // The total is the store's indexed document count, not the sum of the bucket counts.
            aggregationResults.setTotalRecordCount(aggregatorConfiguration.getProfilingStoreClient().getIndexedDocumentCount());
            // A lambda cannot throw the checked ProfilingException, so a failing addResult leaves
            // as an unchecked RuntimeException wrapping it.
            histogram.getBuckets().forEach(bucket -> {
                try {
                    // Buckets are keyed by String.valueOf of the bucket key and marked as dates
                    // below.
                    aggregationResults.addResult(String.valueOf(bucket.getKey()), bucket.getDocCount());
                } catch (ProfilingException e) {
                    throw new RuntimeException(e);
                }
            });
            aggregationResults.setType(Date.class.getName());
            aggregationResults.addOptions(aggregatorConfiguration.getOptions());
        }
        return aggregationResults;
    }

    /**
     * Runs two separate statistics requests, one each through MaxAggregator and MinAggregator, and
     * splits the span into 50 buckets. For example, a span of 100 days, or 8,640,000,000 ms, gives
     * 172,800,000 ms, which is two days. Unlike HistogramAggregator, the result has no lower bound
     * of 1.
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

        return (max - min) / histogramSize;
    }

    @Override
    public PreviewResults getPreview(ProfilingStoreClient profilingStoreClient, PreviewRequest previewRequest) throws ProfilingException {
        // The width comes back as a Number because results store it as a Long.
        long interval = 0;
        if (previewRequest.getStatisticsOptions() != null && previewRequest.getStatisticsOptions().get(DATE_HISTOGRAM_INTERVAL) != null) {
            Number numberInterval = (Number) previewRequest.getStatisticsOptions().get(DATE_HISTOGRAM_INTERVAL);
            interval = numberInterval.longValue();
        }
        // The request value is the bucket start, so the query matches the half-open range from
        // start up to start plus width.
        long intervalStartVal = Long.valueOf(previewRequest.getValue());
        long intervalEndVal = intervalStartVal + interval;
        // ProfilingUtil adjusts the request's from and to before the page size is taken as to
        // minus from.
        ProfilingUtil.checkAndUpdateFromAndToValue(previewRequest);
        int size = previewRequest.getTo() - previewRequest.getFrom();

        // DFS_QUERY_THEN_FETCH gathers term statistics across shards before scoring. Only the
        // required fields are fetched, and hits are paged by from and size.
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
        // Each hit contributes its source map as one preview row.
        for (SearchHit hit : response.getHits()) {
            results.add(hit.getSource());
        }
        previewResults.setResults(results);
        previewResults.setFrom(previewRequest.getFrom());
        previewResults.setTo(previewRequest.getTo());
        return previewResults;
    }
}
