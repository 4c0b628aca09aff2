package com.pb.spectrum.profiling.core.aggregator;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.ProfilingUtil;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.results.AggregationResults;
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
 * An Aggregator is responsible for aggregating the data based on a specific aggregation type and return the aggregation
 * results
 */
public interface Aggregator{

    /**
     * Get the results
     *
     * @param pAggregatorConfiguration contains all information required to run the aggregation
     * @return Results
     * @throws ProfilingException Any error during the creation of statistics
     */
    AggregationResults getResults(AggregatorConfiguration pAggregatorConfiguration) throws ProfilingException;

    /**
     * Get a preview
     * @param pProfilingStoreClient used to fetch the data from the store that is being used to store the
     *                            profiling data
     * @param pPreviewRequest The preview request that is to be fetched
     * @return A subset of the records matching the value for which the preview request was raised
     */
    default PreviewResults getPreview(ProfilingStoreClient pProfilingStoreClient, PreviewRequest pPreviewRequest) throws ProfilingException {

        /* Verify that the from and to value are within the originalEntityCount range */
        ProfilingUtil.checkAndUpdateFromAndToValue(pPreviewRequest);

        // The batch size is the span between the checked bounds. For example, from 20 and to 50
        // fetch 30 records starting at offset 20.
        int lSize = pPreviewRequest.getTo() - pPreviewRequest.getFrom();

        // A range where to is not greater than from is rejected instead of running a zero size
        // search.
        if(lSize <= 0) {
            throw new ProfilingException("Size of the batch for the preview must be greater than zero");
        }

            // Only the requested fields are fetched from each source, and only for records whose
            // field matches the requested value.
            SearchResponse lPreviewSearchResponse = pProfilingStoreClient.getTransportClient().prepareSearch(pPreviewRequest.getIndexConfiguration().getIndexName())
                    .setTypes(pPreviewRequest.getIndexConfiguration().getTypeName())
                    .setSearchType(SearchType.DFS_QUERY_THEN_FETCH)
                    .setFetchSource(pPreviewRequest.getRequiredFields().toArray(new String[pPreviewRequest.getRequiredFields().size()]), null)
                    .setQuery(QueryBuilders.matchQuery(pPreviewRequest.getFieldName(), pPreviewRequest.getValue()))
                    .setFrom(pPreviewRequest.getFrom())
                    .setSize(lSize)
                    .execute()
                    .actionGet();

        PreviewResults lPreviewResults = new PreviewResults();
        lPreviewResults.setPreviewFor(pPreviewRequest.getPreviewFor());
        lPreviewResults.setStatsName(pPreviewRequest.getStatsName());
        lPreviewResults.setValueForWhichPreviewHasBeenGenerated(pPreviewRequest.getValue());

        List<Map<String, Object>> lResults = new ArrayList<>();
           // Hits keep the order the search returns them in. No hits gives an empty list, not
           // null.
           for (SearchHit lHit : lPreviewSearchResponse.getHits()) {
               lResults.add(lHit.getSource());
            }
        lPreviewResults.setResults(lResults);

        // The reported bounds are read back from the request after the range check.
        lPreviewResults.setFrom(pPreviewRequest.getFrom());
        lPreviewResults.setTo(pPreviewRequest.getTo());

        return lPreviewResults;

    }
}
