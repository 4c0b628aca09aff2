/*
 * Pairs one rule aggregator with the Elasticsearch field schema it aggregates over. The schema
 * generator creates one such pair for each aggregator that matches a rule output field, and adds
 * it to that field's aggregator metadata.
 */
package com.pb.spectrum.profiling.core;

import com.pb.spectrum.productsdk.profiling.deployable.RuleAggregator;
import com.pb.spectrum.profiling.common.datastore.elastic.ESFieldSchema;

/**
 * Internal use class
 */
public class AggregatorInfo {
    private RuleAggregator ruleAggregator;
    private ESFieldSchema esFieldSchema;

    public RuleAggregator getRuleAggregator() {
        return ruleAggregator;
    }

    public void setRuleAggregator(final RuleAggregator ruleAggregator) {
        this.ruleAggregator = ruleAggregator;
    }

    public ESFieldSchema getEsFieldSchema() {
        return esFieldSchema;
    }

    public void setEsFieldSchema(final ESFieldSchema esFieldSchema) {
        this.esFieldSchema = esFieldSchema;
    }
}
