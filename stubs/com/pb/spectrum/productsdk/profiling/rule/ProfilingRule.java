package com.pb.spectrum.productsdk.profiling.rule;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.productsdk.profiling.ProfilingRuleProcessingException;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.RuleContext;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.RuleOutput;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.RuleOutputMetadata;

/**
 * Stand-in for the host's rule SDK: the interface that a deployed profiling rule implements.
 */
public interface ProfilingRule {

    /**
     * Called once per run, before any row: tells which output fields the rule writes.
     */
    RuleOutputMetadata init(RuleContext ruleContext) throws ProfilingRuleProcessingException;

    /**
     * Called for every row: the rule's output values for that row.
     */
    RuleOutput processValue(DataMap dataMap) throws ProfilingRuleProcessingException;
}
