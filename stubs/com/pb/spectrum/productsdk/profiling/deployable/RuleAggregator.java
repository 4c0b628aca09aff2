package com.pb.spectrum.productsdk.profiling.deployable;

import com.pb.spectrum.productsdk.profiling.AggregatorType;

/**
 * Stand-in for the host's rule SDK: one aggregation that a rule asks for on one of its output
 * fields.
 */
public class RuleAggregator {
    private final String ruleFieldName;
    private final AggregatorType aggregatorType;
    private final String aggregatorName;
    private final String labelId;
    private final String description;
    private final RuleAggregatorOptions[] options;

    public RuleAggregator(String ruleFieldName, AggregatorType aggregatorType, String aggregatorName, String labelId,
            String description, RuleAggregatorOptions... options) {
        this.ruleFieldName = ruleFieldName;
        this.aggregatorType = aggregatorType;
        this.aggregatorName = aggregatorName;
        this.labelId = labelId;
        this.description = description;
        this.options = options;
    }

    public String ruleFieldName() {
        return ruleFieldName;
    }

    public AggregatorType aggregatorType() {
        return aggregatorType;
    }

    public String aggregatorName() {
        return aggregatorName;
    }

    public String labelId() {
        return labelId;
    }

    public String description() {
        return description;
    }

    public RuleAggregatorOptions[] options() {
        return options;
    }
}
