/*
 * Computes outliers with the percentile logic it inherits, unchanged.
 */
package com.pb.spectrum.profiling.core.aggregator;

public class OutlierAggregator extends PercentileAggregator {
}
