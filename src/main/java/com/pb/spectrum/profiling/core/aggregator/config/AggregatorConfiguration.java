/*
 * Holds what an aggregator reads when it produces results: a store client, a field schema and a
 * map of named options. Callers set the client and schema, fill in options, then pass the object
 * to an aggregator. One instance can serve several aggregators in turn if options are cleared,
 * removed or overwritten between runs.
 */
package com.pb.spectrum.profiling.core.aggregator.config;

import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.datastore.elastic.ESFieldSchema;

import java.util.HashMap;
import java.util.Map;

public class AggregatorConfiguration {
    private ProfilingStoreClient profilingStoreClient;
    private ESFieldSchema esFieldSchema;
    private Map<String, Object> options;

    public AggregatorConfiguration() {
        options = new HashMap<String, Object>();

    }

    /**
     * Options live in a HashMap, so adding a name that already exists replaces its value; this
     * lets one key be set again for each aggregator in turn.
     */
    public void addOption(String optionName, Object optionValue) {
        options.put(optionName, optionValue);
    }

    public void removeOption(String optionName) {
        options.remove(optionName);
    }

    public void clearOptions() {
        options.clear();
    }

    public Object getOption(String key) {
        return options.get(key);
    }

    public ProfilingStoreClient getProfilingStoreClient() {
        return profilingStoreClient;
    }

    public void setProfilingStoreClient(ProfilingStoreClient profilingStoreClient) {
        this.profilingStoreClient = profilingStoreClient;
    }

    public ESFieldSchema getEsFieldSchema() {
        return esFieldSchema;
    }

    public void setEsFieldSchema(ESFieldSchema esFieldSchema) {
        this.esFieldSchema = esFieldSchema;
    }

    public Map<String, Object> getOptions() {
        return options;
    }
}
