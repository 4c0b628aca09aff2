/*
 * Computes rule-driven statistics for virtual columns, producing one entity for each aggregator
 * whose results carry a type. getStats walks each field aggregator metadata entry of a virtual
 * field, and getRuleAggregationResults runs every aggregator listed for that rule, feeding it that
 * aggregator's own ES field schema and options through one shared configuration.
 * convertAggregationToStatistics then labels the results, records the virtual column's input
 * fields and serializes both to JSON. Preview requests go straight to the aggregator the factory
 * builds for the requested type.
 */
package com.pb.spectrum.profiling.core.results;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.productsdk.profiling.AggregatorType;
import com.pb.spectrum.productsdk.profiling.deployable.RuleAggregator;
import com.pb.spectrum.productsdk.profiling.deployable.RuleAggregatorOptions;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.ProfilingUtil;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.datastore.elastic.ESFieldSchema;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;
import com.pb.spectrum.profiling.common.results.PreviewRequest;
import com.pb.spectrum.profiling.common.results.PreviewResults;
import com.pb.spectrum.profiling.common.stats.Statistics;
import com.pb.spectrum.profiling.core.AggregatorInfo;
import com.pb.spectrum.profiling.core.aggregator.Aggregator;
import com.pb.spectrum.profiling.core.aggregator.AggregatorFactory;
import com.pb.spectrum.profiling.core.aggregator.config.AggregatorConfiguration;
import com.pb.spectrum.profiling.core.metadata.EntityRuntimeMetadata;
import com.pb.spectrum.profiling.core.metadata.field.FieldAggregatorMetadata;
import com.pb.spectrum.profiling.core.metadata.field.FieldRuntimeMetadata;
import com.pb.spectrum.profiling.core.metadata.field.VirtualFieldRuntimeMetadata;
import com.pb.spectrum.profiling.core.stats.persistence.column.virtual.VirtualColumnStatisticsEntity;

import java.util.ArrayList;
import java.util.List;

public class VirtualColumnResultGenerator  implements ResultsGenerator {
    @Override
    public List<Statistics> getStats(ProfilingStoreClient profilingStoreClient,
            EntityRuntimeMetadata entityRuntimeMetadata) throws ProfilingException {
        // The metadata must be a FieldRuntimeMetadata here, and convertAggregationToStatistics
        // later casts it to VirtualFieldRuntimeMetadata, so other kinds end in ClassCastException.
        FieldRuntimeMetadata fieldRuntimeMetadata = (FieldRuntimeMetadata) entityRuntimeMetadata;
        List<Statistics> columnStatistics = new ArrayList<>();
        for (FieldAggregatorMetadata fieldAggregatorMetadata : fieldRuntimeMetadata.getFieldAggregatorMetadataList()) {
            // Results of all rules are flattened into one list in metadata order; an empty
            // metadata list gives an empty list.
            columnStatistics.addAll(
                    getRuleAggregationResults(profilingStoreClient, fieldAggregatorMetadata, fieldRuntimeMetadata,
                            entityRuntimeMetadata.getRunID()));
        }
        return columnStatistics;
    }

    private List<VirtualColumnStatisticsEntity> getRuleAggregationResults(ProfilingStoreClient profilingStoreClient,
            FieldAggregatorMetadata fieldAggregatorMetadata, FieldRuntimeMetadata fieldRuntimeMetadata,
            String runId) throws ProfilingException {
        List<AggregatorInfo> aggregatorInfoList = fieldAggregatorMetadata.getAggregatorInfoList();
        List<VirtualColumnStatisticsEntity> columnStatisticsList = new ArrayList<>();
        // One configuration is reused across the loop; the store client stays set, while the ES
        // field schema and the options are reset for each aggregator.
        AggregatorConfiguration aggregatorConfiguration = new AggregatorConfiguration();
        aggregatorConfiguration.setProfilingStoreClient(profilingStoreClient);

        for (AggregatorInfo aggregatorInfo : aggregatorInfoList) {
            // Clearing first keeps the previous aggregator's options from being passed to this
            // one, since the configuration object is shared across iterations.
            aggregatorConfiguration.clearOptions();
            ESFieldSchema esFieldSchema = aggregatorInfo.getEsFieldSchema();
            aggregatorConfiguration.setEsFieldSchema(esFieldSchema);
            RuleAggregator ruleAggregator = aggregatorInfo.getRuleAggregator();
            // The factory is keyed by the string form of the rule aggregator's enum type.
            Aggregator aggregator = AggregatorFactory.createAggregator(ruleAggregator.aggregatorType().toString());
            for (RuleAggregatorOptions ruleAggregatorOption : ruleAggregator.options()) {
                aggregatorConfiguration.addOption(ruleAggregatorOption.optionName(), ruleAggregatorOption.optionValue());
            }
            AggregationResults aggregationResults = aggregator.getResults(aggregatorConfiguration);
            // Results with no type are dropped silently, so the returned list can be shorter than
            // the aggregator list; for three aggregators where one returns a null type, two
            // entities come back.
            if (aggregationResults.getType() != null) {
                // Unlike the table path, the stats ID combines the rule name with the aggregator's
                // name, and the label ID becomes the statistic's display name.
                columnStatisticsList.add(convertAggregationToStatistics(runId, aggregationResults,
                        fieldAggregatorMetadata.getRuleName(),
                        fieldRuntimeMetadata, ProfilingUtil
                                .getStatsID(fieldAggregatorMetadata.getRuleName(), ruleAggregator.aggregatorName()),
                        ruleAggregator.labelId(), esFieldSchema.getIndexFieldName(),
                        ruleAggregator.aggregatorType()));
            }
        }
        return columnStatisticsList;
    }

    /**
     * Builds the entity from the aggregation results; it assumes the results are an
     * AggregationResultsImpl and the field metadata a VirtualFieldRuntimeMetadata, and throws
     * ClassCastException otherwise.
     */
    private VirtualColumnStatisticsEntity convertAggregationToStatistics(String runID,
            AggregationResults aggregationResults, String ruleName,
            FieldRuntimeMetadata fieldRuntimeMetadata, String statsId, String statName,
            String profilingStoreFieldName, AggregatorType aggregatorType) throws ProfilingException {
        AggregationResultsImpl aggregationResultsImpl = (AggregationResultsImpl) aggregationResults;
        VirtualColumnStatisticsEntity columnStatistics = new VirtualColumnStatisticsEntity();
        columnStatistics.setStatisticsName(statName);
        // The results object itself is changed here, so its description equals the statistic name
        // both in the JSON written below and for any other holder of the same object.
        aggregationResultsImpl.setDescription(statName);
        columnStatistics.setRuleName(ruleName);
        columnStatistics.setVirtualColumnName(fieldRuntimeMetadata.getFieldName());
        columnStatistics.setAggregatorType(aggregationResultsImpl.getType());
        columnStatistics.setAggregationResults(aggregationResultsImpl);
        columnStatistics.setProfilingStoreFieldName(
                profilingStoreFieldName);
        columnStatistics.setStatisticsID(statsId);
        // This replaces the type copied from the results a few steps above, so the stored
        // aggregator type is the enum's string form.
        columnStatistics.setAggregatorType(aggregatorType.toString());
        columnStatistics.setProfileTableRunId(runID);
        columnStatistics.setInputFields(((VirtualFieldRuntimeMetadata) fieldRuntimeMetadata).getInputFields());

        // Both the results and the input fields are stored as JSON text; if either serialization
        // fails, no entity is returned and the Jackson error is wrapped in ProfilingException.
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            columnStatistics.setStatisticsAsJSON(objectMapper.writeValueAsString(aggregationResultsImpl));
            columnStatistics.setInputFieldsAsJson(
                    objectMapper.writeValueAsString(((VirtualFieldRuntimeMetadata) fieldRuntimeMetadata).getInputFields()));
        } catch (JsonProcessingException e) {
            throw new ProfilingException(e);
        }
        return columnStatistics;
    }

    @Override
    public PreviewResults getPreview(ProfilingStoreClient profilingStoreClient, PreviewRequest previewRequest)
            throws ProfilingException {
        Aggregator aggregator = AggregatorFactory.createAggregator(previewRequest.getAggregatorType());
        return aggregator.getPreview(profilingStoreClient, previewRequest);
    }
}
