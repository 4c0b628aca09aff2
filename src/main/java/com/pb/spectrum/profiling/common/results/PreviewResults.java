/*
 * Holds one page of preview output: the statistic and value it answers, the records found, and the
 * page's from and to bounds. Every field is set and read back as given, with no checks.
 */
package com.pb.spectrum.profiling.common.results;

import java.util.List;
import java.util.Map;

/**
 * The records behind one value of one statistic, one page of them.
 */
public class PreviewResults {
    private String previewFor;
    private String statsName;
    private String valueForWhichPreviewHasBeenGenerated;
    /**
     * Each record is a map from field name to value. The setter stores the caller's list itself,
     * and the getter returns that same list.
     */
    private List<Map<String, Object>> results;
    private int from;
    private int to;

    public String getPreviewFor() {
        return previewFor;
    }

    public void setPreviewFor(String previewFor) {
        this.previewFor = previewFor;
    }

    public String getStatsName() {
        return statsName;
    }

    public void setStatsName(String statsName) {
        this.statsName = statsName;
    }

    public String getValueForWhichPreviewHasBeenGenerated() {
        return valueForWhichPreviewHasBeenGenerated;
    }

    public void setValueForWhichPreviewHasBeenGenerated(String valueForWhichPreviewHasBeenGenerated) {
        this.valueForWhichPreviewHasBeenGenerated = valueForWhichPreviewHasBeenGenerated;
    }

    public List<Map<String, Object>> getResults() {
        return results;
    }

    public void setResults(List<Map<String, Object>> results) {
        this.results = results;
    }

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public int getTo() {
        return to;
    }

    public void setTo(int to) {
        this.to = to;
    }
}
