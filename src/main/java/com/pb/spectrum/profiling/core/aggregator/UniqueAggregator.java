/*
 * Counts the distinct values of one field with an Elasticsearch cardinality aggregation. It splits
 * the indexed document count into uniques and duplicates. The unique count is capped at the
 * document count, so duplicates never go below zero. Previews return no rows and only echo the
 * request's stats name, target and value.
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

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.metrics.ValuesSourceMetricsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.cardinality.Cardinality;

/**
 * Aggregator to find the number of unique entries in a column.
 *
 */
public class UniqueAggregator implements Aggregator {

    @Override
    public AggregationResults getResults(AggregatorConfiguration aggregatorConfiguration) throws ProfilingException {

        ESFieldSchema esFieldSchema  = aggregatorConfiguration.getEsFieldSchema();
        ProfilingStoreClient profilingStoreClient = aggregatorConfiguration.getProfilingStoreClient();
        // Elasticsearch cardinality is an approximate count, so it can come out above the real
        // number of documents.
        ValuesSourceMetricsAggregationBuilder cardinalityAggregationBuilder = AggregationBuilders
                .cardinality("UniqueCount")
                .field(esFieldSchema.getIndexFieldName());
        // No query is set, so the count covers every document in the index.
        SearchResponse cardinalitySearchResponse = profilingStoreClient.getTransportClient().prepareSearch(profilingStoreClient.getIndexName()).addAggregation(cardinalityAggregationBuilder).execute().actionGet();
        Cardinality cardinality = cardinalitySearchResponse.getAggregations().get("UniqueCount");
        AggregationResults aggregationResults = new AggregationResultsImpl();
        aggregationResults.setTotalRecordCount(profilingStoreClient.getIndexedDocumentCount());
        long duplicateCount;
        // e.g. with 1000 documents, a cardinality of 1003 gives Uniques 1000 and Duplicates 0, and
        // a cardinality of 940 gives Uniques 940 and Duplicates 60.
        if (cardinality.getValue() > profilingStoreClient.getIndexedDocumentCount()) {
            aggregationResults.addResult("Uniques", profilingStoreClient.getIndexedDocumentCount());
            duplicateCount = 0;
        } else {
            aggregationResults.addResult("Uniques", cardinality.getValue());
            duplicateCount = profilingStoreClient.getIndexedDocumentCount() - cardinality.getValue();
        }
        // Duplicates is the document count minus the distinct values. Documents that lack the
        // field are not counted by the cardinality aggregation, so they also land in this figure.
        aggregationResults.addResult("Duplicates", duplicateCount);
        return aggregationResults;
    }

    /**
     * No preview rows for this statistic; only the request details are echoed back.
     */
    @Override
    public PreviewResults getPreview(ProfilingStoreClient profilingStoreClient, PreviewRequest previewRequest) {
        PreviewResults previewResults = new PreviewResults();
        previewResults.setStatsName(previewRequest.getStatsName());
        previewResults.setPreviewFor(previewRequest.getPreviewFor());
        previewResults.setValueForWhichPreviewHasBeenGenerated(previewRequest.getValue());
        return previewResults;
    }
}
