package com.pb.spectrum.productsdk.profiling.rule.iometadata;

import java.util.Map;

/**
 * Stand-in for the host's rule SDK: what a rule is given at init, its options and the input
 * fields' schema (field name to type name).
 */
public class RuleContext {
    private Map<String, Object> options;
    private Map<String, String> inputFieldsSchema;

    public Map<String, Object> getOptions() {
        return options;
    }

    public void setOptions(Map<String, Object> options) {
        this.options = options;
    }

    public Map<String, String> getInputFieldsSchema() {
        return inputFieldsSchema;
    }

    public void setInputFieldsSchema(Map<String, String> inputFieldsSchema) {
        this.inputFieldsSchema = inputFieldsSchema;
    }
}
