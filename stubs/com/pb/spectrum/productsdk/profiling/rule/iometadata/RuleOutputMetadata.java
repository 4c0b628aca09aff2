package com.pb.spectrum.productsdk.profiling.rule.iometadata;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's rule SDK: the output fields a rule writes for each input field, and the
 * virtual fields it derives from several input fields.
 */
public class RuleOutputMetadata {
    private Map<String, List<String>> inputFieldToRuleOutputFieldMap;
    private Map<String, VirtualRuleFieldInfo> virtualRuleFieldInfoMap;

    public Map<String, List<String>> getInputFieldToRuleOutputFieldMap() {
        return inputFieldToRuleOutputFieldMap;
    }

    public void setInputFieldToRuleOutputFieldMap(Map<String, List<String>> inputFieldToRuleOutputFieldMap) {
        this.inputFieldToRuleOutputFieldMap = inputFieldToRuleOutputFieldMap;
    }

    public Map<String, VirtualRuleFieldInfo> getVirtualRuleFieldInfoMap() {
        return virtualRuleFieldInfoMap;
    }

    public void setVirtualRuleFieldInfoMap(Map<String, VirtualRuleFieldInfo> virtualRuleFieldInfoMap) {
        this.virtualRuleFieldInfoMap = virtualRuleFieldInfoMap;
    }

    /**
     * One virtual field: the input fields it is derived from and the output fields the rule writes
     * for it.
     */
    public static class VirtualRuleFieldInfo {
        private List<String> inputSchemaFieldNames;
        private List<String> ruleOutputFieldNames;

        public List<String> getInputSchemaFieldNames() {
            return inputSchemaFieldNames;
        }

        public void setInputSchemaFieldNames(List<String> inputSchemaFieldNames) {
            this.inputSchemaFieldNames = inputSchemaFieldNames;
        }

        public List<String> getRuleOutputFieldNames() {
            return ruleOutputFieldNames;
        }

        public void setRuleOutputFieldNames(List<String> ruleOutputFieldNames) {
            this.ruleOutputFieldNames = ruleOutputFieldNames;
        }
    }
}
