package com.pb.spectrum.productsdk.profiling;

/**
 * Stand-in for the host's rule SDK: the aggregations a rule can ask for. Each constant's name is
 * the key that the profiling core's aggregator factory resolves.
 */
public enum AggregatorType {
    Max, Min, Avg, Stddev, Variance, Frequency, Completeness, Unique, FrequencyBreakDown, ValidityAggregator, Histogram,
    DateHistogram, Percentile, Outlier, SemanticTypeAggregator
}
