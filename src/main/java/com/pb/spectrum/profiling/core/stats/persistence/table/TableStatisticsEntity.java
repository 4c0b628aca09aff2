/*
 * Carries one table-level statistic of a profiling run as a persistence node. It holds identifying
 * values for the run, rule, statistic and aggregator type, plus the results in two forms. The
 * @Property fields are stored under their annotated names; the results object is not, and no
 * method here converts it to or from statisticsAsJSON. The string must therefore be filled before
 * persisting, and the object rebuilt from it after loading. Unlike the virtual column entity it
 * names no column or input fields.
 */
package com.pb.spectrum.profiling.core.stats.persistence.table;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.stats.Statistics;

/**
 * One table level statistic of a profiling run.
 */
@NodeEntity
public class TableStatisticsEntity implements Statistics {
    /**
     * The persistence layer fills this in when the entity is first persisted.
     */
    @Id(autoGenerate = true)
    @Property
    private String transactionId;

    @Property(name = "ProfileTableRunId")
    private String profileTableRunId;

    @Property(name = "RuleName")
    private String ruleName;

    /**
     * Stored as "StatisticsId", which differs in case from this field and from its getStatisticsID
     * and setStatisticsID accessors.
     */
    @Property(name = "StatisticsId")
    private String statisticsID;

    @Property(name = "StatisticsName")
    private String statisticsName;

    @Property(name = "AggregatorType")
    private String aggregatorType;

    @Property(name = "StoreFieldName")
    private String profilingStoreFieldName;

    /**
     * This holds the serialized results under the stored name "AggregationResults". It must be set
     * before persisting, because the object field below is not saved.
     */
    @Property(name = "AggregationResults")
    private String statisticsAsJSON;

    /**
     * Memory only. setAggregationResults leaves statisticsAsJSON unchanged, so a persist after
     * only that call saves the earlier string or null.
     */
    private AggregationResults aggregationResults;

    public String getProfileTableRunId() {
        return profileTableRunId;
    }

    public void setProfileTableRunId(String profileTableRunId) {
        this.profileTableRunId = profileTableRunId;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getStatisticsAsJSON() {
        return statisticsAsJSON;
    }

    public void setStatisticsAsJSON(String statisticsAsJSON) {
        this.statisticsAsJSON = statisticsAsJSON;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getStatisticsName() {
        return statisticsName;
    }

    public void setStatisticsName(String statisticsName) {
        this.statisticsName = statisticsName;
    }

    public String getStatisticsID() {
        return statisticsID;
    }

    public void setStatisticsID(String statisticsID) {
        this.statisticsID = statisticsID;
    }

    public String getAggregatorType() {
        return aggregatorType;
    }

    public void setAggregatorType(String aggregatorType) {
        this.aggregatorType = aggregatorType;
    }

    public String getProfilingStoreFieldName() {
        return profilingStoreFieldName;
    }

    public void setProfilingStoreFieldName(String profilingStoreFieldName) {
        this.profilingStoreFieldName = profilingStoreFieldName;
    }

    public AggregationResults getAggregationResults() {
        return aggregationResults;
    }

    public void setAggregationResults(AggregationResults aggregationResults) {
        this.aggregationResults = aggregationResults;
    }
}
