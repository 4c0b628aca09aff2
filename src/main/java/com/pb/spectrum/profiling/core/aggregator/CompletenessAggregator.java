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

import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsRequest;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.missing.Missing;
import org.elasticsearch.search.aggregations.bucket.missing.MissingBuilder;

/**
 *Provides the counts of null, empty string and complete values of a field.
 */
public class CompletenessAggregator implements Aggregator {

    /**
     *{@inheritDoc}
     */
    @Override
    public AggregationResults getResults(AggregatorConfiguration pAggregatorConfiguration) throws ProfilingException {
        /* Get the fields that need to be aggregated */
        String lFieldName = pAggregatorConfiguration.getEsFieldSchema().getIndexFieldName();

        /* Aggregation builder for missing */
        MissingBuilder lMissingAggregation = AggregationBuilders.missing("NullOrMissingCount").field(lFieldName);

        /* Get the index to profile */
        /* Add the aggregation */
        SearchResponse lMissingSearchResponse = pAggregatorConfiguration.getProfilingStoreClient().getTransportClient()
                .prepareSearch(pAggregatorConfiguration.getProfilingStoreClient().getIndexName())
                .addAggregation(lMissingAggregation)
                .execute()
                .actionGet();

        /* Get the count from the response */
        Missing lMissingAggregationResponse = lMissingSearchResponse.getAggregations().get("NullOrMissingCount");

        /* Generate the AggregationResults object */
        AggregationResults lCompletenessAggregationResults = new AggregationResultsImpl();

        // The total comes from the client's indexed document count. It is also the base for the
        // complete count below.
        lCompletenessAggregationResults.setTotalRecordCount(pAggregatorConfiguration.getProfilingStoreClient().getIndexedDocumentCount());

        // Null counts documents where the field has no value, whether the field is absent or
        // explicitly null.
        lCompletenessAggregationResults.addResult("Null", lMissingAggregationResponse.getDocCount());

        // This stays zero for non-string fields, which also get no "Empty String" entry.
        long lBlankResultCount = 0;
        if (pAggregatorConfiguration.getEsFieldSchema().getType().equals("string")) {

            // Only the total hit count is read, so a size of one keeps the fetched hits to a
            // minimum.
            SearchResponse lBlankSearchResponse = pAggregatorConfiguration.getProfilingStoreClient().getTransportClient()
                    .prepareSearch(pAggregatorConfiguration.getProfilingStoreClient().getIndexConfiguration().getIndexName())
                    .setTypes(pAggregatorConfiguration.getProfilingStoreClient().getIndexConfiguration().getTypeName())
                    .setSearchType(SearchType.QUERY_AND_FETCH)
                    .setQuery(QueryBuilders.matchQuery(lFieldName, ""))
                    .setSize(1)
                    .execute()
                    .actionGet();

            lBlankResultCount = lBlankSearchResponse.getHits().getTotalHits();
            lCompletenessAggregationResults.addResult("Empty String", lBlankResultCount);
        }


        /* Records with blank or missing values fall under the incomplete category */

        long lCompletedRecordsCount = pAggregatorConfiguration.getProfilingStoreClient().getIndexedDocumentCount() - (lMissingAggregationResponse.getDocCount() + lBlankResultCount);
        // Complete is the total minus null and empty values. For example, 1000 documents with 120
        // null and 30 empty strings give 850.
        lCompletenessAggregationResults.addResult("Complete", lCompletedRecordsCount);



        /* Add all the options back to the results */
        lCompletenessAggregationResults.addOptions(pAggregatorConfiguration.getOptions());

        /*return the result */
        return lCompletenessAggregationResults;
    }
    /**
     * Returns the preview of the records that are complete, empty strings or null for the field
     * for which the completeness stats are being fetched
     *
     * @param pProfilingStoreClient used to fetch the data from the store that is being used to store the
     *                            profiling data
     * @param pPreviewRequest request to provide a preview of the records for which the preview has been raised
     * @return returns the preview for the requested completeness value
     * @throws ProfilingException provides a wrapper for profiling exception that occurs during fetching a preview
     */
    @Override
     public PreviewResults getPreview(ProfilingStoreClient pProfilingStoreClient, PreviewRequest pPreviewRequest) throws ProfilingException{
        // Accepted values are the three result keys written by getResults. Anything else,
        // including a different case, throws.
        switch(pPreviewRequest.getValue()) {
            case "Complete":
                return getCompletenessResults(pProfilingStoreClient, pPreviewRequest);

            case "Empty String":
                // The request is changed in place. Afterwards both the caller's request and the
                // returned preview's value read "" instead of "Empty String".
                pPreviewRequest.setValue("");
                // Empty strings use the shared value-match preview, which also rejects an empty
                // range.
                return Aggregator.super.getPreview(pProfilingStoreClient, pPreviewRequest);

            case "Null":
                return getMissingResults(pProfilingStoreClient, pPreviewRequest);

                default:
                    throw new ProfilingException(String.format("%s is not a valid value to fetch the preview for Row Level Completeness", pPreviewRequest.getValue()));

        }
    }

    /**
     * Returns the preview for entities with complete data
     *
     * @param pProfilingStoreClient used to fetch the data from the store that is being used to store the
     *                            profiling data
     * @param pPreviewRequest request to provide a preview of the records for which the preview has been raised
     * @return return the preview result for completeness aggregator
     * @throws ProfilingException provides a wrapper for profiling exception that occurs during fetching a preview
     */
    private PreviewResults getCompletenessResults(ProfilingStoreClient pProfilingStoreClient, PreviewRequest pPreviewRequest) throws ProfilingException {
        // The result metadata is set before the try, from the request as received.
        PreviewResults lCompletenessPreviewResults = new PreviewResults();
        lCompletenessPreviewResults.setPreviewFor(pPreviewRequest.getPreviewFor());
        lCompletenessPreviewResults.setStatsName(pPreviewRequest.getStatsName());
        lCompletenessPreviewResults.setValueForWhichPreviewHasBeenGenerated(pPreviewRequest.getValue());
        try {
            /* Verify that the from and to value are within the originalEntityCount range */
            ProfilingUtil.checkAndUpdateFromAndToValue(pPreviewRequest);
    
            // The batch size is the span between the checked bounds. For example, from 0 and to 25
            // give 25 records starting at the first.
            int lSize = pPreviewRequest.getTo() - pPreviewRequest.getFrom();
    
            /* The conditions for a complete value depend on the field's data type, so look up the field mapping */
            GetMappingsResponse lGetMappingsResponse = pProfilingStoreClient.getTransportClient()
                    .admin()
                    .indices()
                    .getMappings(new GetMappingsRequest().indices(pPreviewRequest.getIndexConfiguration().getIndexName())).actionGet();
            // The mapping is looked up by the client's index and type names. A field missing from
            // the mapping properties causes a NullPointerException, which is wrapped as
            // ProfilingException below.
            MappingMetaData lDefaultMapping = lGetMappingsResponse.getMappings().get(pProfilingStoreClient.getIndexName()).get(pProfilingStoreClient.getTypeName());
    
            /* Check the data type to understand the conditions that need to be checked */
            String lFieldDataType =(String)((Map<String, Object>) ((Map<String, Object>) lDefaultMapping.getSourceAsMap().get("properties")).get(pPreviewRequest.getFieldName())).get("type");
    
            SearchResponse lSearchResponse;
    
            // For strings, complete means present and not matching "". For other types, being
            // present is enough. This matches getResults, which subtracts empty strings only for
            // string fields.
            if (lFieldDataType.equals("string")) {
                /* Fetch the records where the field exists and is not an empty string */
                lSearchResponse = pProfilingStoreClient.getTransportClient().prepareSearch(pPreviewRequest.getIndexConfiguration().getIndexName())
                        .setTypes(pPreviewRequest.getIndexConfiguration().getTypeName())
                        .setSearchType(SearchType.QUERY_THEN_FETCH)
                        .setFetchSource(pPreviewRequest.getRequiredFields().toArray(new String[pPreviewRequest.getRequiredFields().size()]), null)
                        .setQuery(QueryBuilders.boolQuery().must(QueryBuilders.existsQuery(pPreviewRequest.getFieldName())).mustNot(QueryBuilders.matchQuery(pPreviewRequest.getFieldName(), "")))
                        .setFrom(pPreviewRequest.getFrom())
                        .setSize(lSize)
                        .execute()
                        .actionGet();
            } else {
                /* Fetch the records where the field exists */
                lSearchResponse = pProfilingStoreClient.getTransportClient().prepareSearch(pPreviewRequest.getIndexConfiguration().getIndexName())
                        .setTypes(pPreviewRequest.getIndexConfiguration().getTypeName())
                        .setSearchType(SearchType.QUERY_THEN_FETCH)
                        .setFetchSource(pPreviewRequest.getRequiredFields().toArray(new String[pPreviewRequest.getRequiredFields().size()]), null)
                        .setQuery(QueryBuilders.boolQuery().must(QueryBuilders.existsQuery(pPreviewRequest.getFieldName())))
                        .setFrom(pPreviewRequest.getFrom())
                        .setSize(lSize)
                        .execute()
                        .actionGet();
            }
    
            // Hits keep search order. No hits give an empty list.
            List<Map<String, Object>> lResults = new ArrayList<>();
            for(SearchHit lResponse : lSearchResponse.getHits()) {
                lResults.add(lResponse.getSource());
            }
            lCompletenessPreviewResults.setResults(lResults);
    
            lCompletenessPreviewResults.setFrom(pPreviewRequest.getFrom());
            lCompletenessPreviewResults.setTo(pPreviewRequest.getTo());
    
            /*return the result */
            return lCompletenessPreviewResults;
        } catch (Throwable e) {
            // Every failure, including runtime errors from the mapping lookup, leaves as
            // ProfilingException with the cause kept.
            throw new ProfilingException(e);
        }
    }

    /**
     * returns the preview for records where the field value is missing
     *
     * @param pProfilingStoreClient used to fetch the data from the store that is being used to store the
     *                            profiling data
     * @param pPreviewRequest request to provide a preview of the records for which the preview has been raised
     * @return returns the preview for entities with missing field values
     * @throws ProfilingException provides a wrapper for profiling exception that occurs during fetching a preview
     */
    public PreviewResults getMissingResults(ProfilingStoreClient pProfilingStoreClient, PreviewRequest pPreviewRequest) throws ProfilingException{
        PreviewResults lMissingPreviewResults = new PreviewResults();
        lMissingPreviewResults.setPreviewFor(pPreviewRequest.getPreviewFor());
        lMissingPreviewResults.setStatsName(pPreviewRequest.getStatsName());
        lMissingPreviewResults.setValueForWhichPreviewHasBeenGenerated(pPreviewRequest.getValue());

        try {
            /* Verify that the from and to value are within the originalEntityCount range */
            ProfilingUtil.checkAndUpdateFromAndToValue(pPreviewRequest);

            // Records without the field are paged by the same from and to rule as the complete
            // preview.
            int lSize = pPreviewRequest.getTo() - pPreviewRequest.getFrom();

            /* Fetch the records where the field does not exist */
            SearchResponse lSearchResponse = pProfilingStoreClient.getTransportClient().prepareSearch(pPreviewRequest.getIndexConfiguration().getIndexName())
                    .setTypes(pPreviewRequest.getIndexConfiguration().getTypeName())
                    .setSearchType(SearchType.QUERY_THEN_FETCH)
                    .setFetchSource(pPreviewRequest.getRequiredFields().toArray(new String[pPreviewRequest.getRequiredFields().size()]), null)
                    .setQuery(QueryBuilders.boolQuery().mustNot(QueryBuilders.existsQuery(pPreviewRequest.getFieldName())))
                    .setFrom(pPreviewRequest.getFrom())
                    .setSize(lSize)
                    .execute()
                    .actionGet();

            List<Map<String, Object>> lResults = new ArrayList<>();
            for(SearchHit lResponse : lSearchResponse.getHits()) {
                lResults.add(lResponse.getSource());
            }
            lMissingPreviewResults.setResults(lResults);

            lMissingPreviewResults.setFrom(pPreviewRequest.getFrom());
            lMissingPreviewResults.setTo(pPreviewRequest.getTo());

            /*return the result */
            return lMissingPreviewResults;
        } catch (Throwable e) {
            // Any failure in the range check or the search leaves as ProfilingException with the
            // cause kept.
            throw new ProfilingException(e);
        }
    }

}
