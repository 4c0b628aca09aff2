package com.pb.spectrum.profiling.common.results;

import com.pb.spectrum.profiling.common.datastore.IndexConfiguration;
import java.util.List;
import java.util.Map;

/**
 * A request for the records behind one value of one statistic.
 */
public class PreviewRequest {
    private IndexConfiguration indexConfiguration;
    /**
     * The profiling store field the statistic was computed on.
     */
    private String fieldName;
    /**
     * The statistic's value whose records are wanted, such as Null or a histogram bucket start.
     */
    private String value;
    /**
     * The first record wanted, counted from 0.
     */
    private int from;
    /**
     * One past the last record wanted.
     */
    private int to;
    /**
     * The number of profiled records; from and to are kept within it.
     */
    private long originalEntityCount;
    /**
     * The fields each record is returned with.
     */
    private List<String> requiredFields;
    private String previewFor;
    private String statsName;
    /**
     * The options the statistic's results carry, such as its histogram interval.
     */
    private Map<String, Object> statisticsOptions;
    /**
     * The aggregator factory's key for the aggregator that computed the statistic.
     */
    private String aggregatorType;

    public IndexConfiguration getIndexConfiguration() {
        return indexConfiguration;
    }

    public void setIndexConfiguration(IndexConfiguration indexConfiguration) {
        this.indexConfiguration = indexConfiguration;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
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

    public long getOriginalEntityCount() {
        return originalEntityCount;
    }

    public void setOriginalEntityCount(long originalEntityCount) {
        this.originalEntityCount = originalEntityCount;
    }

    public List<String> getRequiredFields() {
        return requiredFields;
    }

    public void setRequiredFields(List<String> requiredFields) {
        this.requiredFields = requiredFields;
    }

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

    public Map<String, Object> getStatisticsOptions() {
        return statisticsOptions;
    }

    public void setStatisticsOptions(Map<String, Object> statisticsOptions) {
        this.statisticsOptions = statisticsOptions;
    }

    public String getAggregatorType() {
        return aggregatorType;
    }

    public void setAggregatorType(String aggregatorType) {
        this.aggregatorType = aggregatorType;
    }
}
