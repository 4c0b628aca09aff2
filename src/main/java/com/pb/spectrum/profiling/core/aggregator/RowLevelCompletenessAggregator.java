/*
 * Splits the frequency counts of one numeric per-row field into two buckets: rows whose value is
 * "0" are complete, and the counts of all other values are summed as incomplete. The counts come
 * from the frequency aggregator obtained through AggregatorFactory and are then relabelled. For
 * previews, the complete label is mapped back to the value "0" and sent to the frequency
 * aggregator. The incomplete label runs a direct range search for field values from 1 up to the
 * number of required fields.
 */
package com.pb.spectrum.profiling.core.aggregator;

import com.pb.spectrum.productsdk.profiling.AggregatorType;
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

/**
 * real aggregation is done by {@link FrequencyAggregator} which is called by this.
 * We need to relabel or modify values to "0" or any other value and then invoke FrequencyAggregator result.
 *
 */
public class RowLevelCompletenessAggregator implements TableLevelAggregator {

    /**
     * These two labels are both the result keys and the only preview values getPreview accepts.
     */
    public static final String LABEL_COMPLETENESS = "Complete Rows";
    public static final String LABEL_NULL = "Incomplete Rows";

    @Override
    public AggregationResults getResults(AggregatorConfiguration aggregatorConfiguration) throws ProfilingException {
        AggregationResultsImpl aggregationResults = (AggregationResultsImpl)AggregatorFactory
                .createAggregator(AggregatorType.Frequency.toString()).getResults(aggregatorConfiguration);

        AggregationResultsImpl rowLevelCompletenessResults = new AggregationResultsImpl();

        rowLevelCompletenessResults.setTotalRecordCount(aggregationResults.getTotalRecordCount());
        // A table with no "0" bucket still reports Complete Rows, with the value 0L.
        Object value = aggregationResults.getResults().get("0") == null ?
                Long.valueOf(0)
                : aggregationResults.getResults().get("0");
        rowLevelCompletenessResults.addResult(LABEL_COMPLETENESS, value);

        long count = 0;
        // Every bucket except "0" is summed; e.g. buckets {"0":70, "1":20, "2":10} give 70
        // complete and 30 incomplete rows. The cast requires each count to be a Long, otherwise
        // ClassCastException is thrown.
        for (Map.Entry<String, Object> mapEntry : aggregationResults.getResults().entrySet()) {
            if (!mapEntry.getKey().equals("0")) {
                long val = (long) mapEntry.getValue();
                count = count + val;
            }
        }
        rowLevelCompletenessResults.addResult(LABEL_NULL, count);
        rowLevelCompletenessResults.setDescription("pb.metadata.profiling.server.stats.description.rowlevelcompleteness");
        // Options from the configuration are copied onto the new results as they are.
        rowLevelCompletenessResults.addOptions(aggregatorConfiguration.getOptions());
        return rowLevelCompletenessResults;
    }

    @Override
    public PreviewResults getPreview(ProfilingStoreClient profilingStoreClient, PreviewRequest previewRequest) throws ProfilingException {
        // A null value throws NullPointerException in the string switch; any string other than the
        // two labels raises ProfilingException.
        switch (previewRequest.getValue()) {
            case LABEL_COMPLETENESS: {
                // The request is changed in place so the frequency preview fetches rows whose
                // value is "0"; the caller's request object keeps that change.
                previewRequest.setValue("0");
                return AggregatorFactory.createAggregator(AggregatorType.Frequency.toString()).getPreview(profilingStoreClient, previewRequest);
            }
            case LABEL_NULL: {
                return getMissingResults(profilingStoreClient, previewRequest);
            }
            default:
                throw new ProfilingException(String.format("%s is not a valid value " +
                        "to fetch the preview for Row Level Completeness", previewRequest.getValue()));
        }
    }

    private PreviewResults getMissingResults(ProfilingStoreClient profilingStoreClient, PreviewRequest previewRequest) {
        // ProfilingUtil checks, and may adjust, the request's from and to values before the page
        // size is derived from them.
        ProfilingUtil.checkAndUpdateFromAndToValue(previewRequest);

        // The page size is to minus from; e.g. from 20 and to 50 fetch 30 hits starting at offset
        // 20.
        int size = previewRequest.getTo() - previewRequest.getFrom();
        // Searches the request's index and type and returns only the required fields from each
        // source. It matches documents whose preview field lies between 1 and the number of
        // required fields, inclusive; e.g. four required fields give the range 1 to 4.
        SearchResponse response =  profilingStoreClient.getTransportClient()
                .prepareSearch(previewRequest.getIndexConfiguration().getIndexName())
                .setTypes(previewRequest.getIndexConfiguration().getTypeName())
                .setSearchType(SearchType.DFS_QUERY_THEN_FETCH)
                .setFetchSource(previewRequest.getRequiredFields()
                        .toArray(new String[previewRequest.getRequiredFields().size()]), null)
                .setQuery(QueryBuilders.rangeQuery(previewRequest.getFieldName()).gte(1)
                        .lte(previewRequest.getRequiredFields().size()))
                .setFrom(previewRequest.getFrom())
                .setSize(size)
                .execute()
                .actionGet();
        PreviewResults previewResults = new PreviewResults();
        previewResults.setPreviewFor(previewRequest.getPreviewFor());
        previewResults.setStatsName(previewRequest.getStatsName());
        // The echoed value is the label "Incomplete Rows", not a field value.
        previewResults.setValueForWhichPreviewHasBeenGenerated(previewRequest.getValue());
        List<Map<String, Object>> results = new ArrayList<>();
        // Hits are kept in the order the search returned them, each as its source map.
        for(SearchHit hit : response.getHits()) {
            results.add(hit.getSource());
        }
        previewResults.setResults(results);
        previewResults.setFrom(previewRequest.getFrom());
        previewResults.setTo(previewRequest.getTo());
        return previewResults;
    }

    @Override
    public String getName() {
        return "pb.metadata.profiling.server.stats.rowlevelcompleteness";
    }
}
