/*
 * Turns an aggregator type name into a new Aggregator through a switch on the string. Matching is
 * exact and case-sensitive, so "max" fails where "Max" succeeds. Each call builds a fresh
 * instance, and nothing is cached or shared between calls. An unknown name raises
 * ProfilingException; a null name raises NullPointerException from the string switch itself,
 * before any case is tested.
 */
package com.pb.spectrum.profiling.core.aggregator;

import com.pb.spectrum.profiling.common.ProfilingException;

/**
 * An AggregatorFactory creates instances of various type of aggregators
 */
public class AggregatorFactory {

    /**
     * Creates an {@link Aggregator} instance based on the type of aggregation.
     *
     * @param pAggregatorType identifies the type of aggregation to be run.(e.g., Max, Min, Avg, Frequency, ValidityAggregator.)
     * @return Detailed Aggregation object
     * @throws ProfilingException throws exception if the provided aggregation type not available.
     */

    public static Aggregator createAggregator(String pAggregatorType) throws ProfilingException {
        Aggregator lAggregator;
        // A string switch compares with equals, so surrounding whitespace or different casing
        // falls through to the default case.
        switch (pAggregatorType) {
            case "Max":
                lAggregator = new MaxAggregator();
                break;
            case "Min":
                lAggregator = new MinAggregator();
                break;
            case "Avg":
                lAggregator = new AvgAggregator();
                break;
            case "Stddev":
                lAggregator = new StdDevAggregator();
                break;
            case "Variance":
                lAggregator = new VarianceAggregator();
                break;
            case "Frequency":
                lAggregator = new FrequencyAggregator();
                break;
            case "Completeness":
                lAggregator = new CompletenessAggregator();
                break;
            case "Unique":
                lAggregator = new UniqueAggregator();
                break;
            case "FrequencyBreakDown":
                lAggregator = new FrequencyBreakDownAggregator();
                break;
            // This key carries the "Aggregator" suffix while most others, such as "Max", do not,
            // so callers must pass the full string.
            case "ValidityAggregator":
                lAggregator = new ValidityAggregator();
                break;
            case "RowLevelCompleteness":
                lAggregator = new RowLevelCompletenessAggregator();
                break;
            case "RowLevelNullCountFrequency":
                lAggregator = new RowLevelNullCountFrequencyAggregator();
                break;
            case "Histogram":
                lAggregator = new HistogramAggregator();
                break;
            case "DateHistogram":
                lAggregator = new DateHistogramAggregator();
                break;
            case "Percentile":
                lAggregator = new PercentileAggregator();
                break;
            case "Outlier":
                lAggregator = new OutlierAggregator();
                break;
            // The key's name differs from the class it selects, so a search by class name will not
            // find this mapping.
            case "SemanticTypeAggregator":
                lAggregator = new TypeDetectorAggregator();
                break;
            default:
                // The message leaves out the rejected name, so a caller that needs it in logs must
                // add it.
                throw new ProfilingException("Aggregator type not available");
        }
        return lAggregator;
    }
}
