package com.pb.spectrum.profiling.common;

import com.pb.spectrum.profiling.common.results.PreviewRequest;

/**
 * Naming and paging rules shared by the profiling components.
 */
public final class ProfilingUtil {

    private ProfilingUtil() {
    }

    /**
     * The profiling store field of one rule output field. Example: run R1, column Name, rule
     * LengthRule and output Length give R1NameLengthRule_Length.
     */
    public static String getESFieldNameForRuleOpField(String runId, String columnName, String ruleName, String ruleOutputFieldName) {
        return runId + columnName + ruleName + "_" + ruleOutputFieldName;
    }

    /**
     * The ID of a statistic, made of the rule that asked for it and the aggregator that computed it.
     */
    public static String getStatsID(String ruleName, String aggregatorName) {
        return ruleName + "_" + aggregatorName;
    }

    /**
     * Keeps the request's from and to within 0 and the number of profiled records.
     */
    public static void checkAndUpdateFromAndToValue(PreviewRequest previewRequest) {
        long count = previewRequest.getOriginalEntityCount();
        previewRequest.setFrom((int) Math.max(0, Math.min(previewRequest.getFrom(), count)));
        previewRequest.setTo((int) Math.max(0, Math.min(previewRequest.getTo(), count)));
    }
}
