/*
 * Builds the profiling store schema in three fixed steps. First it creates one store field per
 * input data map field, then fields for each deployed rule's output and virtual fields, then one
 * row-level null count field. Each rule is created from its factory and initialised with its
 * options and the input schema. The metadata returned by init decides which output fields exist,
 * and an output field gets a store field only if the rule's metadata declares an aggregator for
 * it. The run ID is kept in an instance field and read by the later steps.
 */
package com.pb.spectrum.profiling.core;

import com.pb.spectrum.productsdk.profiling.ProfilingRuleOutputFieldType;
import com.pb.spectrum.productsdk.profiling.ProfilingRuleProcessingException;
import com.pb.spectrum.productsdk.profiling.deployable.ProfilingRuleMetadata;
import com.pb.spectrum.productsdk.profiling.deployable.RuleAggregator;
import com.pb.spectrum.productsdk.profiling.rule.ProfilingRule;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.RuleContext;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.RuleOutputMetadata;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.ProfilingUtil;
import com.pb.spectrum.profiling.common.datastore.elastic.ESDataType;
import com.pb.spectrum.profiling.common.datastore.elastic.ESFieldSchema;
import com.pb.spectrum.profiling.common.deployable.DeployedRulesMetadata;
import com.pb.spectrum.profiling.core.metadata.field.FieldAggregatorMetadata;
import com.pb.spectrum.profiling.core.metadata.field.FieldRuntimeMetadata;
import com.pb.spectrum.profiling.core.metadata.field.VirtualFieldRuntimeMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfilingStoreSchemaGeneratorImpl implements ProfilingStoreSchemaGenerator {
    // Internal Use variables
    private String profileTableRunID;

    @Override
    public ProfilingStoreSchema generateSchema(final ProfilingRuntimeSettings profilingRuntimeSettings) throws ProfilingException {
        ProfilingStoreSchema profilingStoreSchema = new ProfilingStoreSchema();
        // Must be set before the rule and row-level steps, because they read this field rather
        // than a parameter.
        profileTableRunID = profilingRuntimeSettings.getProfileTableRunID();

        // Runs first so that the rule steps find the data map field entries and add rule metadata
        // to those same objects.
        generateProfilingStoreFieldsForDataMap(profilingRuntimeSettings.getDataMapSchema(), profilingRuntimeSettings.getProfileTableRunID(),
                profilingStoreSchema);

        generateProfilingStoreFieldsForRuleOp(profilingRuntimeSettings, profilingStoreSchema);

        // Runs last, so the null count field is the final entry in the store field list.
        generateProfilingStoreFieldsForRowLevelStats(profilingStoreSchema);

        return profilingStoreSchema;
    }

    private void generateProfilingStoreFieldsForDataMap(Map<String, String> dataMapSchema, String profileTableRunID,
            ProfilingStoreSchema profilingStoreSchema) {
        // A null data map schema throws here, and an empty one adds no fields.
        for (Map.Entry<String, String> data : dataMapSchema.entrySet()) {
            ESFieldSchema esFieldSchema = new ESFieldSchema(data.getKey(), ESDataType.getESType(data.getValue()), false, true);
            profilingStoreSchema.getProfilingStoreFieldList().add(esFieldSchema);
            FieldRuntimeMetadata fieldRuntimeMetadata = new FieldRuntimeMetadata();
            fieldRuntimeMetadata.setFieldName(data.getKey());
            fieldRuntimeMetadata.setEsFieldSchema(esFieldSchema);
            fieldRuntimeMetadata.setRunID(profileTableRunID);
            profilingStoreSchema.getProfilingStoreFieldMetadata().put(data.getKey(), fieldRuntimeMetadata);
        }
    }

    private void generateProfilingStoreFieldsForRowLevelStats(ProfilingStoreSchema profilingStoreSchema) {
        // For example, run ID R1 gives R1TableLevelStatsFieldInternalRule_Completeness.
        String tableLevelStatsFieldName = profileTableRunID + "TableLevelStatsField" + "InternalRule_Completeness";
        ESFieldSchema esFieldSchema = new ESFieldSchema(tableLevelStatsFieldName, "integer", false, true);
        profilingStoreSchema.getProfilingStoreFieldList().add(esFieldSchema);
        // Workers look the field up under this fixed key to write each row's null or blank count.
        profilingStoreSchema.getTableLevelProfilingStoreFields().put("TableLevelNullField", esFieldSchema);
    }

    private void generateProfilingStoreFieldsForRuleOp(ProfilingRuntimeSettings profilingRuntimeSettings,
            ProfilingStoreSchema profilingStoreSchema) throws ProfilingException {
        // Stored in the schema only after every rule has initialised. If any init fails, the
        // exception propagates and no schema is returned.
        Map<String, ProfilingRule> profilingRuleMap = new HashMap<String, ProfilingRule>();
        for (Map.Entry<String, DeployedRulesMetadata> deployedRuleInfoMapEntry : profilingRuntimeSettings.getRulesMetadataMap().entrySet()) {
            // A new instance is created per rule name, and workers that share this schema later
            // process rows with these same instances.
            ProfilingRule profilingRule = deployedRuleInfoMapEntry.getValue().getProfilingRuleFactory().newInstance();
            RuleContext ruleContext = new RuleContext();
            // With null rule options, the context's options stay unset. If the map lacks this
            // rule's key, the options are set to null.
            if (profilingRuntimeSettings.getRuleOptions() != null) {
                ruleContext.setOptions(profilingRuntimeSettings.getRuleOptions().get(deployedRuleInfoMapEntry.getKey()));
            }

            ruleContext.setInputFieldsSchema(profilingRuntimeSettings.getDataMapSchema());

            RuleOutputMetadata ruleOutputMetadata;
            try {
                ruleOutputMetadata = profilingRule.init(ruleContext);
            } catch (ProfilingRuleProcessingException e) {
                // Rule failures are rewrapped as ProfilingException to match the interface's
                // declared exception.
                throw new ProfilingException(e);
            }

            profilingRuleMap.put(deployedRuleInfoMapEntry.getKey(), profilingRule);
            Map<String, List<String>> inputFieldToRuleOutputFieldMap = ruleOutputMetadata.getInputFieldToRuleOutputFieldMap();
            Map<String, RuleOutputMetadata.VirtualRuleFieldInfo> virtualRuleFieldInfoMap = ruleOutputMetadata.getVirtualRuleFieldInfoMap();
            generateRuleOutputFieldsAndMetadata(inputFieldToRuleOutputFieldMap, deployedRuleInfoMapEntry.getKey(),
                    deployedRuleInfoMapEntry.getValue(), profilingStoreSchema);

            generateRuleVirtualFieldsAndMetadata(virtualRuleFieldInfoMap, deployedRuleInfoMapEntry.getKey(), deployedRuleInfoMapEntry.getValue(),
                    profilingStoreSchema);
        }
        profilingStoreSchema.setProfilingRuleMap(profilingRuleMap);
    }

    private void generateRuleOutputFieldsAndMetadata(Map<String, List<String>> inputFieldToRuleOutputFieldMap, String ruleName,
            DeployedRulesMetadata deployedRulesMetadata, ProfilingStoreSchema profilingStoreSchema) {
        // A null or empty map means the rule reports no per-column outputs, so nothing is added.
        if ((inputFieldToRuleOutputFieldMap != null) && (inputFieldToRuleOutputFieldMap.size() > 0)) {
            for (Map.Entry<String, List<String>> inputFieldToRuleOutputFieldMapEntry : inputFieldToRuleOutputFieldMap.entrySet()) {

                FieldRuntimeMetadata fieldRuntimeMetadata =
                        profilingStoreSchema.getProfilingStoreFieldMetadata().get(inputFieldToRuleOutputFieldMapEntry.getKey());
                if (fieldRuntimeMetadata == null) { // It means that the corresponding field wasn't present in the datamap.
                    // This new entry has no ES field schema or run ID, and it is stored only if
                    // some output field for it has an aggregator.
                    fieldRuntimeMetadata = new FieldRuntimeMetadata();
                    fieldRuntimeMetadata.setFieldName(inputFieldToRuleOutputFieldMapEntry.getKey());
                }

                calculateESFieldsAndGenerateFieldMetaData(inputFieldToRuleOutputFieldMapEntry.getKey(), ruleName,
                        inputFieldToRuleOutputFieldMapEntry.getValue(), deployedRulesMetadata, fieldRuntimeMetadata, false, profilingStoreSchema);
            }
        }
    }

    private void generateRuleVirtualFieldsAndMetadata(Map<String, RuleOutputMetadata.VirtualRuleFieldInfo> virtualRuleFieldInfoMap, String ruleName,
            DeployedRulesMetadata deployedRulesMetadata, ProfilingStoreSchema profilingStoreSchema) {
        if ((virtualRuleFieldInfoMap != null) && (virtualRuleFieldInfoMap.size() > 0)) {
            for (Map.Entry<String, RuleOutputMetadata.VirtualRuleFieldInfo> inputFieldToRuleVirtualFieldEntry : virtualRuleFieldInfoMap
                    .entrySet()) {
                // A new metadata object is always created, so if a later rule reports a virtual
                // field with the same name, it replaces the earlier entry in the virtual map.
                VirtualFieldRuntimeMetadata fieldRuntimeMetadata = new VirtualFieldRuntimeMetadata();
                fieldRuntimeMetadata.setFieldName(inputFieldToRuleVirtualFieldEntry.getKey());
                fieldRuntimeMetadata.setVirtual(true);
                fieldRuntimeMetadata.setInputFields(inputFieldToRuleVirtualFieldEntry.getValue().getInputSchemaFieldNames());
                calculateESFieldsAndGenerateFieldMetaData(inputFieldToRuleVirtualFieldEntry.getKey(), ruleName,
                        inputFieldToRuleVirtualFieldEntry.getValue().getRuleOutputFieldNames(), deployedRulesMetadata, fieldRuntimeMetadata, true,
                        profilingStoreSchema);
            }
        }
    }

    private void calculateESFieldsAndGenerateFieldMetaData(final String columnName, final String ruleName, final List<String> ruleOutputFieldList,
            final DeployedRulesMetadata deployedRulesMetadata, final FieldRuntimeMetadata fieldRuntimeMetadata, boolean virtual,
            ProfilingStoreSchema profilingStoreSchema) {
        // Fetches the existing per-column map, if any, so several rules on the same column share
        // one entry keyed by rule name.
        Map<String, Map<String, String>> ruleOpESFieldNames = profilingStoreSchema.getRuleESFieldNames().get(columnName);
        HashMap<String, String> opFieldNameToEsFieldName = new HashMap<String, String>();

        // An empty output list skips this loop. The rule still gets an empty mapping at the end.
        for (String ruleOpFieldName : ruleOutputFieldList) {

            if (ruleOpESFieldNames == null) {
                ruleOpESFieldNames = new HashMap<String, Map<String, String>>();
                profilingStoreSchema.getRuleESFieldNames().put(columnName, ruleOpESFieldNames);
            }

            // Created once per output field, so a rule with two aggregated outputs on one column
            // adds two metadata entries to that column.
            FieldAggregatorMetadata fieldAggregatorMetadata = new FieldAggregatorMetadata();
            fieldAggregatorMetadata.setRuleName(ruleName);

            ProfilingRuleMetadata profilingRuleMetadata = deployedRulesMetadata.getProfilingRuleMetadata();

            List<RuleAggregator> selectedAggregatorList = new ArrayList<RuleAggregator>();
            //Find an aggregator that matches the current field name. It is possible that no aggregator is matching the field name.
            for (RuleAggregator ruleAggregator : profilingRuleMetadata.aggregatorInfo()) {
                // Several aggregators can name the same output field. All of them are tied to one
                // shared store field below.
                if (ruleAggregator.ruleFieldName().equals(ruleOpFieldName)) {
                    selectedAggregatorList.add(ruleAggregator);
                }
            }

            if (selectedAggregatorList.size() > 0) {
                // The type comes from the deployed rule's output type map and is converted to an
                // ES type name.
                String type = ESDataType.getESType(deployedRulesMetadata.getRuleOpFieldToTypeMap().get(ruleOpFieldName));
                // The store field name is built from the run ID, column, rule and output field.
                // Workers later find this name through the same mapping.
                String esFieldName = ProfilingUtil.getESFieldNameForRuleOpField(profileTableRunID, columnName, ruleName, ruleOpFieldName);
                ESFieldSchema esFieldSchema = new ESFieldSchema(esFieldName, type, false, true);
                opFieldNameToEsFieldName.put(ruleOpFieldName, esFieldName);
                profilingStoreSchema.getProfilingStoreFieldList().add(esFieldSchema);

                // Associate aggregators with the Elastic search field.
                for (RuleAggregator selectedAggregator : selectedAggregatorList) {
                    AggregatorInfo aggregatorInfo = new AggregatorInfo();
                    aggregatorInfo.setRuleAggregator(selectedAggregator);
                    aggregatorInfo.setEsFieldSchema(esFieldSchema);
                    fieldAggregatorMetadata.addAggregationInfo(aggregatorInfo);
                }
                fieldRuntimeMetadata.addRuleRuntimeMetadata(fieldAggregatorMetadata);
                // Virtual fields get their own ES field schema and are kept apart from the data map fields.
                if (virtual) {
                    // Only virtual fields take the schema of a rule output. With several
                    // aggregated outputs, the last one processed wins.
                    fieldRuntimeMetadata.setEsFieldSchema(esFieldSchema);
                    fieldRuntimeMetadata.setRunID(profileTableRunID);
                    profilingStoreSchema.getProfilingStoreVirtualFieldMetadata().put(columnName, fieldRuntimeMetadata);
                } else {
                    // For a column already present from the data map, this puts back the same
                    // object, which now also carries the rule metadata.
                    profilingStoreSchema.getProfilingStoreFieldMetadata().put(columnName, fieldRuntimeMetadata);
                }
            }
        }
        // When no aggregators or no output fields are found, the rule still gets an entry, but with
        // no ES fields.
        profilingStoreSchema.getRuleESFieldNames().computeIfAbsent(columnName, k -> new HashMap<String, Map<String, String>>())
                .put(ruleName, opFieldNameToEsFieldName);
    }
}
