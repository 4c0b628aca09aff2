/*
 * Counts how often each distinct value of one indexed field occurs, using a terms aggregation. It
 * reads the number of terms and the minimum document count from the configuration's options, and
 * writes any default it uses back into those options. It then returns per-term counts together
 * with the store's total document count.
 */
package com.pb.spectrum.profiling.core.aggregator;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.datastore.elastic.ESFieldSchema;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;
import com.pb.spectrum.profiling.core.aggregator.config.AggregatorConfiguration;

import java.util.Date;
import java.util.List;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsBuilder;

public class FrequencyAggregator implements Aggregator {

    public static final String PROP_TERM_DOC_COUNT = "TermCount";
    public static final String PROP_TERM_SIZE = "TermSize";

    @Override
    public AggregationResults getResults(AggregatorConfiguration aggregatorConfiguration)
            throws ProfilingException {
        ESFieldSchema esFieldSchema = aggregatorConfiguration.getEsFieldSchema();
        ProfilingStoreClient profilingStoreClient = aggregatorConfiguration.getProfilingStoreClient();

        // The defaults are 50 terms, each seen in at least one document.
        int termSize = 50;
        long termDocCount = 1;
        if (aggregatorConfiguration.getOptions() != null && aggregatorConfiguration.getOption(PROP_TERM_SIZE) != null) {
            String termSizeOption = (String) aggregatorConfiguration.getOption(PROP_TERM_SIZE);
            // A supplied size of "-1" means no limit, which is mapped to Integer.MAX_VALUE.
            if (termSizeOption.equals("-1")) {
                termSize = Integer.MAX_VALUE;
            } else {
                termSize = Integer.parseInt(termSizeOption);
            }
        } else {
            aggregatorConfiguration.addOption(PROP_TERM_SIZE, termSize);
        }

        if (aggregatorConfiguration.getOptions() != null && aggregatorConfiguration.getOption(PROP_TERM_DOC_COUNT) != null) {
            // This option is read as a Long, the same type the default below stores.
            termDocCount = (Long) aggregatorConfiguration.getOption(PROP_TERM_DOC_COUNT);
        } else {
            aggregatorConfiguration.addOption(PROP_TERM_DOC_COUNT, termDocCount);
        }

        // The aggregation name "Frequency" must match the name read from the response.
        TermsBuilder termsBuilder = AggregationBuilders.terms("Frequency").field(aggregatorConfiguration.getEsFieldSchema().getIndexFieldName()).size(termSize).minDocCount(termDocCount);
        SearchResponse sr = profilingStoreClient.getTransportClient().prepareSearch(profilingStoreClient.getIndexName()).addAggregation(termsBuilder).execute().actionGet();
        Terms frequencyTerms = sr.getAggregations().get("Frequency");
        List<? extends Terms.Bucket> buckets = frequencyTerms.getBuckets();
        AggregationResults aggregationResults = new AggregationResultsImpl();
        aggregationResults.setTotalRecordCount(profilingStoreClient.getIndexedDocumentCount());
        for (Terms.Bucket bucket : buckets) {
            // For string fields the empty term is skipped, so blank values get no row. For other
            // types every bucket is kept.
            if (esFieldSchema.getType().equals("string")) {
                if (!bucket.getKeyAsString().equals("")) {
                    aggregationResults.addResult(bucket.getKeyAsString(), bucket.getDocCount());
                }
            } else {
                aggregationResults.addResult(bucket.getKeyAsString(), bucket.getDocCount());
            }
        }
        // Date fields are flagged so their keys are treated as dates.
        if (esFieldSchema.getType().equals("date")) {
            aggregationResults.setType(Date.class.getName());
        }
        aggregationResults.addOptions(aggregatorConfiguration.getOptions());
        return aggregationResults;
    }
}
