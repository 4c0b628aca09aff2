/*
 * Profiles the string columns of each row: every string input field gets a Length output, and the
 * virtual field StringFields gets a BlankCount. init reads the input schema once and fills the
 * instance's list of string fields. processValue depends on that list, so init must run first;
 * without it, each row yields only a BlankCount of 0.
 */
package com.pb.spectrum.profiling.example;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.productsdk.profiling.AggregatorType;
import com.pb.spectrum.productsdk.profiling.deployable.ProfilingRuleMetadata;
import com.pb.spectrum.productsdk.profiling.deployable.RuleAggregator;
import com.pb.spectrum.productsdk.profiling.rule.ProfilingRule;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.RuleContext;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.RuleOutput;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.RuleOutputMetadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small deployed rule, the host's share: for each string input field it writes the value's
 * Length, and for the virtual field StringFields the number of string fields that are null or
 * blank in the row (BlankCount).
 */
public class LengthRule implements ProfilingRule {
    public static final String NAME = "LengthRule";
    public static final String VIRTUAL_FIELD = "StringFields";

    /**
     * The aggregators the rule is deployed with: Max and Frequency of Length, Frequency of
     * BlankCount.
     */
    public static final ProfilingRuleMetadata METADATA = new ProfilingRuleMetadata(
            new RuleAggregator("Length", AggregatorType.Max, "MaxLength", "Longest value", "The longest value's length"),
            new RuleAggregator("Length", AggregatorType.Frequency, "LengthFrequency", "Lengths", "How often each length occurs"),
            new RuleAggregator("BlankCount", AggregatorType.Frequency, "BlankCountFrequency", "Blank string fields",
                    "How many rows have each number of null or blank string fields"));

    /**
     * The data type name of each output field.
     */
    public static final Map<String, String> OUTPUT_TYPES = new HashMap<>();

    static {
        // Both outputs are declared integer, matching the Integer values processValue puts in
        // them.
        OUTPUT_TYPES.put("Length", "integer");
        OUTPUT_TYPES.put("BlankCount", "integer");
    }

    /**
     * Filled by init in schema order and read on every processValue call; a second init call would
     * add each field twice.
     */
    private final List<String> stringFields = new ArrayList<>();

    /**
     * Maps each string input field to the single output Length, and declares StringFields over
     * those same fields with the output BlankCount. Fields of any other type get no output.
     */
    @Override
    public RuleOutputMetadata init(RuleContext ruleContext) {
        Map<String, List<String>> outputFields = new LinkedHashMap<>();
        for (Map.Entry<String, String> field : ruleContext.getInputFieldsSchema().entrySet()) {
            if (field.getValue().equals("string")) {
                stringFields.add(field.getKey());
                outputFields.put(field.getKey(), Collections.singletonList("Length"));
            }
        }
        RuleOutputMetadata.VirtualRuleFieldInfo virtualField = new RuleOutputMetadata.VirtualRuleFieldInfo();
        virtualField.setInputSchemaFieldNames(stringFields);
        virtualField.setRuleOutputFieldNames(Collections.singletonList("BlankCount"));
        RuleOutputMetadata ruleOutputMetadata = new RuleOutputMetadata();
        ruleOutputMetadata.setInputFieldToRuleOutputFieldMap(outputFields);
        ruleOutputMetadata.setVirtualRuleFieldInfoMap(Collections.singletonMap(VIRTUAL_FIELD, virtualField));
        return ruleOutputMetadata;
    }

    @Override
    public RuleOutput processValue(DataMap dataMap) {
        Map<String, Map<String, Object>> output = new HashMap<>();
        int blankCount = 0;
        for (String field : stringFields) {
            // A null value and a whitespace-only value both count as blank.
            String value = (String) dataMap.get(field);
            if (value == null || value.trim().isEmpty()) {
                blankCount++;
            }
            // A null value gets a null Length. A blank but non-empty value keeps its raw length,
            // so two spaces give 2 and still count as blank.
            output.put(field, Collections.singletonMap("Length", value == null ? null : value.length()));
        }
        // Example: First Ann, Last null and Mid of two spaces give lengths 3, null and 2, and
        // BlankCount 2. A string column named StringFields would have its entry replaced here.
        output.put(VIRTUAL_FIELD, Collections.singletonMap("BlankCount", blankCount));
        RuleOutput ruleOutput = new RuleOutput();
        ruleOutput.setOutput(output);
        return ruleOutput;
    }
}
