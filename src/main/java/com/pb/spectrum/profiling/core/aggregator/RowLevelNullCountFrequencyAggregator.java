/*
 * Returns the frequency aggregator's results with a description key and the configuration options
 * added to them. As a package-private table-level aggregator, it can only be reached from within
 * this package, and getName supplies its name.
 */
package com.pb.spectrum.profiling.core.aggregator;

import com.pb.spectrum.productsdk.profiling.AggregatorType;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;
import com.pb.spectrum.profiling.core.aggregator.config.AggregatorConfiguration;

/**
 * real aggregation is done by {@link FrequencyAggregator} which is called by this.
 *
 */
class RowLevelNullCountFrequencyAggregator implements TableLevelAggregator {


    @Override
    public AggregationResults getResults(AggregatorConfiguration aggregatorConfiguration) throws ProfilingException {
        // The cast requires the factory's frequency aggregator to return an
        // AggregationResultsImpl. The description and options are set on that same object rather
        // than on a copy.
        AggregationResultsImpl aggregationResults = (AggregationResultsImpl)AggregatorFactory
                .createAggregator(AggregatorType.Frequency.toString()).getResults(aggregatorConfiguration);
        aggregationResults.setDescription("pb.metadata.profiling.server.stats.description.rowlevelnullcountfrequency");
        aggregationResults.addOptions(aggregatorConfiguration.getOptions());
        return aggregationResults;
    }
    @Override
    public String getName() {
        return "pb.metadata.profiling.server.stats.rowlevelnullcountfrequency";
    }
}
