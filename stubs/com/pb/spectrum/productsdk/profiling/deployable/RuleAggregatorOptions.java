package com.pb.spectrum.productsdk.profiling.deployable;

/**
 * Stand-in for the host's rule SDK: one named option of a rule's aggregator.
 */
public class RuleAggregatorOptions {
    private final String optionName;
    private final Object optionValue;

    public RuleAggregatorOptions(String optionName, Object optionValue) {
        this.optionName = optionName;
        this.optionValue = optionValue;
    }

    public String optionName() {
        return optionName;
    }

    public Object optionValue() {
        return optionValue;
    }
}
