/*
 * Holds one aggregation's named results and options in insertion-ordered maps. The type is either
 * set explicitly or inferred from the first result.
 */
package com.pb.spectrum.profiling.common.results;

import com.pb.spectrum.profiling.common.ProfilingException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Aggregation results that serialize to JSON and back (the maps are filled through their getters).
 */
public class AggregationResultsImpl implements AggregationResults {
    private long totalRecordCount;
    private final Map<String, Object> results = new LinkedHashMap<>();
    private final Map<String, Object> options = new LinkedHashMap<>();
    private String type;
    private String description;

    @Override
    public long getTotalRecordCount() {
        return totalRecordCount;
    }

    @Override
    public void setTotalRecordCount(long totalRecordCount) {
        this.totalRecordCount = totalRecordCount;
    }

    @Override
    public void addResult(String name, Object value) throws ProfilingException {
        if (name == null) {
            throw new ProfilingException("A result needs a name");
        }
        // A repeated name replaces the value but keeps its first position.
        results.put(name, value);
    }

    @Override
    public Object getResult(String name) {
        return results.get(name);
    }

    @Override
    public Map<String, Object> getResults() {
        // Returns the live map, not a copy, so changes made by callers change these results.
        return results;
    }

    @Override
    public void addOption(String name, Object value) {
        options.put(name, value);
    }

    @Override
    public void addOptions(Map<String, Object> options) {
        this.options.putAll(options);
    }

    @Override
    public Map<String, Object> getOptions() {
        return options;
    }

    @Override
    public String getType() {
        // Inference uses only the first result in insertion order. For example, a first value of
        // Long 5 gives java.lang.Long.
        if (type == null && !results.isEmpty()) {
            Object firstValue = results.values().iterator().next();
            // A null first value gives null, even if later values are non-null.
            return firstValue == null ? null : firstValue.getClass().getName();
        }
        return type;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
