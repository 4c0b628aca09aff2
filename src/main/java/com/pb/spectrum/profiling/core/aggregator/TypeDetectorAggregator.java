package com.pb.spectrum.profiling.core.aggregator;

/**
 * Reuses frequency aggregator to do the aggregation
 */
public class TypeDetectorAggregator extends FrequencyAggregator {
}
