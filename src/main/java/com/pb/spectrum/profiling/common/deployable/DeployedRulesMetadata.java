package com.pb.spectrum.profiling.common.deployable;

import com.pb.spectrum.productsdk.profiling.deployable.ProfilingRuleMetadata;

import java.util.Map;

/**
 * What the host knows of one deployed rule: how to make it, the aggregators it declares, and the
 * data type name of each of its output fields.
 */
public class DeployedRulesMetadata {
    private ProfilingRuleFactory profilingRuleFactory;
    private ProfilingRuleMetadata profilingRuleMetadata;
    /**
     * Maps rule output field name to a data map type name, such as integer or string.
     */
    private Map<String, String> ruleOpFieldToTypeMap;

    public ProfilingRuleFactory getProfilingRuleFactory() {
        return profilingRuleFactory;
    }

    public void setProfilingRuleFactory(ProfilingRuleFactory profilingRuleFactory) {
        this.profilingRuleFactory = profilingRuleFactory;
    }

    public ProfilingRuleMetadata getProfilingRuleMetadata() {
        return profilingRuleMetadata;
    }

    public void setProfilingRuleMetadata(ProfilingRuleMetadata profilingRuleMetadata) {
        this.profilingRuleMetadata = profilingRuleMetadata;
    }

    public Map<String, String> getRuleOpFieldToTypeMap() {
        return ruleOpFieldToTypeMap;
    }

    public void setRuleOpFieldToTypeMap(Map<String, String> ruleOpFieldToTypeMap) {
        this.ruleOpFieldToTypeMap = ruleOpFieldToTypeMap;
    }
}
