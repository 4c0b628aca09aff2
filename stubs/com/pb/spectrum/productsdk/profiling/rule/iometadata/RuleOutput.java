package com.pb.spectrum.productsdk.profiling.rule.iometadata;

import java.util.Map;

/**
 * Stand-in for the host's rule SDK: a rule's values for one row, keyed by column or virtual field
 * name, then by rule output field name.
 */
public class RuleOutput {
    private Map<String, Map<String, Object>> output;

    public Map<String, Map<String, Object>> getOutput() {
        return output;
    }

    public void setOutput(Map<String, Map<String, Object>> output) {
        this.output = output;
    }
}
