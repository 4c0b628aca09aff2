package com.pb.spectrum.productsdk.profiling.deployable;

/**
 * Stand-in for the host's rule SDK: what a deployed rule declares, its aggregators.
 */
public class ProfilingRuleMetadata {
    private final RuleAggregator[] aggregatorInfo;

    public ProfilingRuleMetadata(RuleAggregator... aggregatorInfo) {
        this.aggregatorInfo = aggregatorInfo;
    }

    public RuleAggregator[] aggregatorInfo() {
        return aggregatorInfo;
    }
}
