package com.pb.spectrum.profiling.core.aggregator;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;
import com.pb.spectrum.profiling.common.results.PreviewRequest;
import com.pb.spectrum.profiling.common.results.PreviewResults;
import com.pb.spectrum.profiling.core.aggregator.config.AggregatorConfiguration;

import org.elasticsearch.search.aggregations.metrics.stats.extended.ExtendedStats;

/**
 * Calculates average among all the values in the provided field of the index
 *
 */
public class AvgAggregator implements Aggregator {

    /**
     * {@inheritDoc}
     */
    @Override
    public AggregationResults getResults(AggregatorConfiguration pAggregatorConfiguration) throws ProfilingException {
        /* Generate the AggregationResults object */
        AggregationResultsImpl lAggregationResults = new AggregationResultsImpl();

       /* Fetch the extended statistics for the field */
        ExtendedStats lExtendedStats = pAggregatorConfiguration.getProfilingStoreClient().getStatisticalAggregations(pAggregatorConfiguration.getEsFieldSchema());

        // The total is every indexed document, not only those holding a value for this field. It
        // can therefore exceed the number of values the average was taken over.
        lAggregationResults.setTotalRecordCount(pAggregatorConfiguration.getProfilingStoreClient().getIndexedDocumentCount());


        // Only the average is taken from the extended stats; the other figures are not reported.
        lAggregationResults.addResult("pb.metadata.profiling.server.stats.avg", lExtendedStats.getAvg());

        /* Add all the options back to the results */
        lAggregationResults.addOptions(pAggregatorConfiguration.getOptions());

        /* Carry over the chart image name, if one was given */
        String lAggregationImageName = (String)pAggregatorConfiguration.getOption("ImageName");
        // The image name is added only when one is present.
        if(lAggregationImageName != null) {
            lAggregationResults.addOption("ImageName", lAggregationImageName);
        }
        return lAggregationResults;
    }


    /**
     * Value for which the preview is to be fetched does not make sense for this aggregation type, hence a preview
     * without any records is returned by this method
     */
    @Override
    public PreviewResults getPreview(ProfilingStoreClient pProfilingStoreClient, PreviewRequest pPreviewRequest) {
        // Records, value and from/to stay unset, and the client is not used.
        PreviewResults lPreviewResults = new PreviewResults();
        lPreviewResults.setStatsName(pPreviewRequest.getStatsName());
        lPreviewResults.setPreviewFor(pPreviewRequest.getPreviewFor());
        return lPreviewResults;
    }
}
