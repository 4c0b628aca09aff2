/*
 * Holds the result of schema generation. The generator fills these collections in one pass, and
 * each worker then reads them for every row to map rule outputs to store field names and to find
 * the row-level null count field.
 */
package com.pb.spectrum.profiling.core;

import com.pb.spectrum.productsdk.profiling.rule.ProfilingRule;
import com.pb.spectrum.profiling.common.datastore.elastic.ESFieldSchema;
import com.pb.spectrum.profiling.core.metadata.field.FieldRuntimeMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfilingStoreSchema {
    /**
     * Keyed by input column name. It holds data map fields, plus columns that appear only in rule
     * outputs once an aggregator-backed output exists for them.
     */
    private final Map<String, FieldRuntimeMetadata> profilingStoreFieldMetadata = new HashMap<String, FieldRuntimeMetadata>();
    /**
     * Keyed by virtual field name. It holds only those rule virtual fields that got at least one
     * aggregator-backed store field.
     */
    private final Map<String, FieldRuntimeMetadata> profilingStoreVirtualFieldMetadata = new HashMap<String, FieldRuntimeMetadata>();
    /**
     * Lists the store fields in the order they are created: data map fields, then rule output
     * fields, then the row-level null count field.
     */
    private final List<ESFieldSchema> profilingStoreFieldList = new ArrayList<ESFieldSchema>();
    private final Map<String, ESFieldSchema> tableLevelProfilingStoreFields = new HashMap<String, ESFieldSchema>();
    /**
     * Nested as column name, then rule name, then rule output field name, mapping to the store
     * field name.
     */
    private final Map<String, Map<String, Map<String, String>>> ruleESFieldNames = new HashMap<String, Map<String, Map<String, String>>>();
    /**
     * Maps each rule name to its rule instance, already initialised. It stays null until the
     * generator sets it.
     */
    private Map<String, ProfilingRule> profilingRuleMap;

    public Map<String, FieldRuntimeMetadata> getProfilingStoreFieldMetadata() {
        return profilingStoreFieldMetadata;
    }

    public Map<String, FieldRuntimeMetadata> getProfilingStoreVirtualFieldMetadata() {
        return profilingStoreVirtualFieldMetadata;
    }

    public List<ESFieldSchema> getProfilingStoreFieldList() {
        return profilingStoreFieldList;
    }

    public Map<String, ESFieldSchema> getTableLevelProfilingStoreFields() {
        return tableLevelProfilingStoreFields;
    }

    public Map<String, Map<String, Map<String, String>>> getRuleESFieldNames() {
        return ruleESFieldNames;
    }

    public Map<String, ProfilingRule> getProfilingRuleMap() {
        return profilingRuleMap;
    }

    public void setProfilingRuleMap(Map<String, ProfilingRule> profilingRuleMap) {
        this.profilingRuleMap = profilingRuleMap;
    }
}
