package com.pb.spectrum.profiling.core.metadata.field;

import com.pb.spectrum.profiling.core.AggregatorInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The aggregators that one rule runs on one of a field's rule output fields.
 */
public class FieldAggregatorMetadata {
    private String ruleName;
    private List<AggregatorInfo> aggregatorInfoList = new ArrayList<>();

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public List<AggregatorInfo> getAggregatorInfoList() {
        return aggregatorInfoList;
    }

    public void addAggregationInfo(AggregatorInfo aggregatorInfo) {
        aggregatorInfoList.add(aggregatorInfo);
    }
}
