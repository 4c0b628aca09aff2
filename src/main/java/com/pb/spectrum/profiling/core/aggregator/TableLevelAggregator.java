package com.pb.spectrum.profiling.core.aggregator;

/**
 * An aggregator that also supplies a display name through getName.
 */
public interface TableLevelAggregator extends Aggregator {

    /**
     * Use this method to get display name of your custom aggregator.
     *
     * @return name of the aggregator.
     */
    String getName();
}
