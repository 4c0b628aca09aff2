/*
 * Settings object passed from the caller to the schema generator and to the profiling workers. No
 * setter validates its input, so an unset map stays null and an unset count stays zero.
 */
package com.pb.spectrum.profiling.core;

import com.pb.spectrum.profiling.common.deployable.DeployedRulesMetadata;

import java.util.Map;

/**
 * Holds all attributes required by the profiling workers
 */
public class ProfilingRuntimeSettings {
    // Profiling Engine attributes
    private String profileTableRunID;
    /**
     * Maps each input field name to a type name. The generator converts each type through
     * ESDataType.getESType, and the worker compares it with "string" to count blank values, so
     * every non-null field the worker reads needs an entry here.
     */
    private Map<String, String> dataMapSchema;
    /**
     * Keyed by rule name. The same key is used to look up the rule's options, to register the rule
     * instance, and in the store field names for its outputs.
     */
    private Map<String, DeployedRulesMetadata> rulesMetadataMap;
    /**
     * Holds the options for each rule name. The whole map may be null, in which case no rule gets
     * options set.
     */
    private Map<String, Map<String, Object>> ruleOptions;
    // Concurrency attributes
    private int batchSize;
    private int concurrentProfileRunPerTable;
    private int concurrentBulkProcessors;

    public int getConcurrentBulkProcessors() {
        return concurrentBulkProcessors;
    }

    public void setConcurrentBulkProcessors(int concurrentBulkProcessors) {
        this.concurrentBulkProcessors = concurrentBulkProcessors;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public int getConcurrentProfileRunPerTable() {
        return concurrentProfileRunPerTable;
    }

    public void setConcurrentProfileRunPerTable(int concurrentProfileRunPerTable) {
        this.concurrentProfileRunPerTable = concurrentProfileRunPerTable;
    }

    public String getProfileTableRunID() {
        return profileTableRunID;
    }

    public void setProfileTableRunID(String profileTableRunID) {
        this.profileTableRunID = profileTableRunID;
    }

    public Map<String, String> getDataMapSchema() {
        return dataMapSchema;
    }

    public void setDataMapSchema(Map<String, String> dataMapSchema) {
        this.dataMapSchema = dataMapSchema;
    }

    public Map<String, DeployedRulesMetadata> getRulesMetadataMap() {
        return rulesMetadataMap;
    }

    public void setRulesMetadataMap(Map<String, DeployedRulesMetadata> rulesMetadataMap) {
        this.rulesMetadataMap = rulesMetadataMap;
    }

    public Map<String, Map<String, Object>> getRuleOptions() {
        return ruleOptions;
    }

    public void setRuleOptions(Map<String, Map<String, Object>> ruleOptions) {
        this.ruleOptions = ruleOptions;
    }
}
