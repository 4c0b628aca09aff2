/*
 * Builds column profiling statistics for one field by running aggregators against the profiling
 * store and wrapping each result in a ColumnStatisticsEntity along with its JSON form. getStats
 * first runs the built-in chain in getFieldAggregations: completeness always, then, if not every
 * record counts as null, statistics chosen by field type, then uniques and, when values repeat,
 * frequency. Only when that chain yields more than one entity does it add rule aggregations for
 * each attached rule. Every aggregator comes from AggregatorFactory by type name and reads an
 * AggregatorConfiguration that the helpers share and change in sequence.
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
import com.pb.spectrum.profiling.core.aggregator.ValidityAggregator;
import com.pb.spectrum.profiling.core.aggregator.config.AggregatorConfiguration;
import com.pb.spectrum.profiling.core.metadata.EntityRuntimeMetadata;
import com.pb.spectrum.profiling.core.metadata.field.FieldAggregatorMetadata;
import com.pb.spectrum.profiling.core.metadata.field.FieldRuntimeMetadata;
import com.pb.spectrum.profiling.core.stats.persistence.column.ColumnStatisticsEntity;

import java.util.ArrayList;
import java.util.List;

public class ColumnResultsGenerator implements ResultsGenerator {


    @Override
    public List<Statistics> getStats(ProfilingStoreClient profilingStoreClient, EntityRuntimeMetadata entityRuntimeMetadata) throws ProfilingException {
        List<Statistics> columnStatistics = new ArrayList<>();
        // The cast requires callers to pass FieldRuntimeMetadata; any other EntityRuntimeMetadata
        // implementation fails with a ClassCastException.
        FieldRuntimeMetadata fieldRuntimeMetadata = (FieldRuntimeMetadata) entityRuntimeMetadata;
        columnStatistics.addAll(getFieldAggregations(fieldRuntimeMetadata, profilingStoreClient, entityRuntimeMetadata.getRunID()));
        // A size above one means completeness was followed by at least the unique statistic, which
        // happens only when the null count is below the total record count. A column where every
        // record counts as null therefore gets only its completeness entity and no rule results.
        if (columnStatistics.size() > 1) {
            // Rule results are appended per aggregator metadata entry in list order; an empty list
            // adds nothing.
            for (FieldAggregatorMetadata fieldAggregatorMetadata : fieldRuntimeMetadata.getFieldAggregatorMetadataList()) {
                columnStatistics.addAll(getRuleAggregationResults(profilingStoreClient, fieldAggregatorMetadata, fieldRuntimeMetadata.getFieldName(),
                        entityRuntimeMetadata.getRunID()));
            }
        }
        return columnStatistics;
    }

    @Override
    public PreviewResults getPreview(ProfilingStoreClient profilingStoreClient, PreviewRequest previewRequest) throws ProfilingException {
        // The aggregator type string in the request selects the implementation, and that
        // aggregator computes the whole preview.
        Aggregator aggregator = AggregatorFactory.createAggregator(previewRequest.getAggregatorType());
        return aggregator.getPreview(profilingStoreClient, previewRequest);
    }

    /**
     * Runs every aggregator of one rule against a single shared configuration and turns each typed
     * result into an entity named after the rule. If a ValidityAggregator returns a result with no
     * type, the whole list for this rule is discarded, including entities gathered before and
     * after it.
     */
    private List<ColumnStatisticsEntity> getRuleAggregationResults(ProfilingStoreClient profilingStoreClient, FieldAggregatorMetadata fieldAggregatorMetadata,
                                                                   String fieldName, String runId) throws ProfilingException {
        List<AggregatorInfo> aggregatorInfoList = fieldAggregatorMetadata.getAggregatorInfoList();
        List<ColumnStatisticsEntity> columnStatisticsList = new ArrayList<>();
        // One configuration serves all aggregators of the rule; the client is set once, while the
        // schema and options are replaced for each aggregator below.
        AggregatorConfiguration aggregatorConfiguration = new AggregatorConfiguration();
        aggregatorConfiguration.setProfilingStoreClient(profilingStoreClient);
        // Stays true unless some ValidityAggregator returns a result with no type.
        boolean semanticRuleResults = true;
        for (AggregatorInfo aggregatorInfo : aggregatorInfoList) {
            // Clearing first keeps the previous aggregator's options from reaching the next one.
            aggregatorConfiguration.clearOptions();
            ESFieldSchema esFieldSchema = aggregatorInfo.getEsFieldSchema();
            aggregatorConfiguration.setEsFieldSchema(esFieldSchema);
            RuleAggregator ruleAggregator = aggregatorInfo.getRuleAggregator();
            // The string form of the aggregator type enum is the factory key, the same form the
            // built-in statistics use.
            Aggregator aggregator = AggregatorFactory.createAggregator(ruleAggregator.aggregatorType().toString());
            // Each option of the rule aggregator is copied by name; if a name repeats, its last
            // value wins.
            for (RuleAggregatorOptions ruleAggregatorOption : ruleAggregator.options()) {
                aggregatorConfiguration.addOption(ruleAggregatorOption.optionName(), ruleAggregatorOption.optionValue());
            }
            // The cast assumes the aggregator returns an AggregationResultsImpl, which
            // setDescription needs.
            AggregationResultsImpl aggregationResults = (AggregationResultsImpl) aggregator.getResults(aggregatorConfiguration);
            aggregationResults.setDescription(aggregatorInfo.getRuleAggregator().description());
            // Results with a null type are never stored; for aggregators other than validity they
            // are simply skipped.
            if (aggregationResults.getType() != null) {
                // The statistics ID combines the rule name with the aggregator name, and the store
                // field name comes from the aggregator's own schema rather than from the column
                // name.
                columnStatisticsList.add(convertAggregationToStatistics(runId, aggregationResults, fieldAggregatorMetadata.getRuleName(), fieldName,
                        ProfilingUtil.getStatsID(fieldAggregatorMetadata.getRuleName(), ruleAggregator.aggregatorName()),
                        ruleAggregator.labelId(), esFieldSchema.getIndexFieldName(), ruleAggregator.aggregatorType()));
            } else {
                //Semantic rule results not supported so omit other columns
                if (aggregator instanceof ValidityAggregator) {
                    semanticRuleResults = false;
                }
            }
        }
        //If semantic results are not supported, then clear other column stats
        if (!semanticRuleResults) {
            columnStatisticsList.clear();
        }
        return columnStatisticsList;
    }

    private List<ColumnStatisticsEntity> getFieldAggregations(FieldRuntimeMetadata fieldRuntimeMetadata, ProfilingStoreClient profilingStoreClient,
                                                              String runId) throws ProfilingException {
        // The client and schema set here stay fixed for every built-in statistic of this field,
        // all recorded under the rule name Internal Rule.
        AggregatorConfiguration aggregatorConfiguration = new AggregatorConfiguration();
        ESFieldSchema fieldSchema = fieldRuntimeMetadata.getEsFieldSchema();
        String fieldName = fieldRuntimeMetadata.getFieldName();
        aggregatorConfiguration.setEsFieldSchema(fieldSchema);
        aggregatorConfiguration.setProfilingStoreClient(profilingStoreClient);
        List<ColumnStatisticsEntity> columnStatisticsList = new ArrayList<>();
        // Completeness runs unconditionally, so its entity is always the first one in the list.
        Aggregator completenessAggregator = AggregatorFactory.createAggregator(AggregatorType.Completeness.toString());
        AggregationResultsImpl aggregationResults = (AggregationResultsImpl) completenessAggregator.getResults(aggregatorConfiguration);
        aggregationResults.setDescription("pb.metadata.profiling.server.stats.description.completeness");
        ColumnStatisticsEntity columnStatisticsEntity = convertAggregationToStatistics(runId, aggregationResults, "Internal Rule", fieldName, ProfilingUtil.getStatsID("Internal Rule", "pb.metadata.profiling.server.stats.completeness"), "pb.metadata.profiling.server.stats.completeness",
                fieldName, AggregatorType.Completeness);
        columnStatisticsList.add(columnStatisticsEntity);
        // The Null entry of the completeness result, unboxed as a Long, decides whether anything
        // more runs. For example, with 100 total records a Null count of 100 stops after
        // completeness, while 99 goes on to the type-specific and unique statistics.
        long incompleteRecords = (Long) columnStatisticsEntity.getAggregationResults().getResult("Null");
        //If there are valid records run other aggregations
        if (incompleteRecords < aggregationResults.getTotalRecordCount()) {

            //Numeric Stats
            if (fieldSchema.getType().equals("integer") || fieldSchema.getType().equals("float") || fieldSchema.getType().equals("long") || fieldSchema.getType().equals("double")) {
                // Field types integer, float, long and double get max, min, average, standard
                // deviation, variance, histogram and percentile.
                columnStatisticsList.addAll(getNumericStats(runId, fieldName, aggregatorConfiguration));
            }
            //Date stats
            else if (fieldSchema.getType().equals("date")) {
                // Date fields get max, min and, when it has a type, a date histogram; any other
                // schema type gets no type-specific statistics.
                columnStatisticsList.addAll(getDateStats(runId, fieldName, aggregatorConfiguration));
            }

            //Frequency and uniques count
            Aggregator uniqueAggregator = AggregatorFactory.createAggregator(AggregatorType.Unique.toString());
            // Uniques run for every field type once some records are not null. The variable is
            // reused, so the total record count checked below comes from this unique result.
            aggregationResults = (AggregationResultsImpl) uniqueAggregator.getResults(aggregatorConfiguration);
            aggregationResults.setDescription("pb.metadata.profiling.server.stats.description.unique");
            ColumnStatisticsEntity uniqueStatsEntity = convertAggregationToStatistics(runId, aggregationResults, "Internal Rule", fieldName, ProfilingUtil.getStatsID("Internal Rule", "pb.metadata.profiling.server.stats.unique"), "pb.metadata.profiling.server.stats.unique",
                    fieldName, AggregatorType.Unique);
            columnStatisticsList.add(uniqueStatsEntity);
            // The Uniques entry is unboxed as a Long.
            long uniqueCount = (Long) uniqueStatsEntity.getAggregationResults().getResult("Uniques");
            // Frequency runs only when values repeat. With 100 records and 100 uniques it is
            // skipped; with 100 records and 80 uniques it runs.
            if (aggregationResults.getTotalRecordCount() > uniqueCount) {
                Aggregator frequencyAggregator = AggregatorFactory.createAggregator(AggregatorType.Frequency.toString());
                aggregationResults = (AggregationResultsImpl) frequencyAggregator.getResults(aggregatorConfiguration);
                aggregationResults.setDescription("pb.metadata.profiling.server.stats.description.frequency");
                columnStatisticsList.add(convertAggregationToStatistics(runId, aggregationResults, "Internal Rule", fieldName, ProfilingUtil.getStatsID("Internal Rule", "pb.metadata.profiling.server.stats.frequency"), "pb.metadata.profiling.server.stats.frequency", fieldName, AggregatorType.Frequency));
            }
        }

        return columnStatisticsList;
    }


    /**
     * Copies the naming, run and store-field details onto a new entity and serializes the
     * aggregation results to JSON with Jackson. Any JsonProcessingException is rethrown wrapped in
     * a ProfilingException, so no entity is returned without its JSON.
     */
    private ColumnStatisticsEntity convertAggregationToStatistics(String runID, AggregationResults aggregationResults, String ruleName,
                                                                  String columnName, String statsId, String statName, String profilingStoreFieldName,
                                                                  AggregatorType aggregatorType) throws ProfilingException {
        ColumnStatisticsEntity columnStatistics = new ColumnStatisticsEntity();
        columnStatistics.setStatisticsName(statName);
        columnStatistics.setRuleName(ruleName);
        columnStatistics.setColumnName(columnName);
        columnStatistics.setAggregatorType(aggregationResults.getType());
        columnStatistics.setAggregationResults(aggregationResults);
        columnStatistics.setProfilingStoreFieldName(profilingStoreFieldName);
        columnStatistics.setStatisticsID(statsId);
        // This second setAggregatorType call overwrites the value taken from the results, so the
        // stored type is the string form of the enum passed in.
        columnStatistics.setAggregatorType(aggregatorType.toString());
        columnStatistics.setProfileTableRunId(runID);
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            columnStatistics.setStatisticsAsJSON(objectMapper.writeValueAsString(aggregationResults));
        } catch (JsonProcessingException e) {
            throw new ProfilingException(e);
        }
        return columnStatistics;
    }

    /**
     * Produces, in order, max, min, average, standard deviation, variance, histogram and
     * percentile entities, and changes the ImageName option of the shared configuration along the
     * way.
     */
    private List<ColumnStatisticsEntity> getNumericStats(String runId, String fieldName, AggregatorConfiguration aggregatorConfiguration) throws ProfilingException {
        List<ColumnStatisticsEntity> columnStatisticsList = new ArrayList<>();
        columnStatisticsList.addAll(getMinMax(runId, fieldName, aggregatorConfiguration));
        Aggregator avgAggregator = AggregatorFactory.createAggregator(AggregatorType.Avg.toString());
        // ImageName is set before average, standard deviation and variance; the HashMap replaces
        // the previous value, so each of these aggregators sees only its own name.
        aggregatorConfiguration.addOption("ImageName","avg");
        AggregationResultsImpl aggregationResults = (AggregationResultsImpl) avgAggregator.getResults(aggregatorConfiguration);
        aggregationResults.setDescription("pb.metadata.profiling.server.stats.description.avg");
        columnStatisticsList.add(convertAggregationToStatistics(runId, aggregationResults, "Internal Rule", fieldName, ProfilingUtil.getStatsID("Internal Rule", "pb.metadata.profiling.server.stats.avg"), "pb.metadata.profiling.server.stats.avg", fieldName, AggregatorType.Avg));
        Aggregator stdDevAggregator = AggregatorFactory.createAggregator(AggregatorType.Stddev.toString());
        aggregatorConfiguration.addOption("ImageName","stdDev");
        aggregationResults = (AggregationResultsImpl)  stdDevAggregator.getResults(aggregatorConfiguration);
        aggregationResults.setDescription("pb.metadata.profiling.server.stats.description.stddev");
        columnStatisticsList.add(convertAggregationToStatistics(runId, aggregationResults, "Internal Rule", fieldName, ProfilingUtil.getStatsID("Internal Rule", "pb.metadata.profiling.server.stats.stdev"), "pb.metadata.profiling.server.stats.stdev", fieldName, AggregatorType.Stddev));
        Aggregator varianceAggregator = AggregatorFactory.createAggregator(AggregatorType.Variance.toString());
        aggregatorConfiguration.addOption("ImageName","var");
        aggregationResults = (AggregationResultsImpl) varianceAggregator.getResults(aggregatorConfiguration);
        aggregationResults.setDescription("pb.metadata.profiling.server.stats.description.variance");
        columnStatisticsList.add(convertAggregationToStatistics(runId, aggregationResults, "Internal Rule", fieldName, ProfilingUtil.getStatsID("Internal Rule", "pb.metadata.profiling.server.stats.variance"), "pb.metadata.profiling.server.stats.variance", fieldName, AggregatorType.Variance));
        // Once ImageName is removed, histogram and percentile here, and the unique and frequency
        // aggregators the caller runs afterwards, see no ImageName option.
        aggregatorConfiguration.removeOption("ImageName");
        Aggregator histogramAggregator = AggregatorFactory.createAggregator(AggregatorType.Histogram.toString());
        aggregationResults = (AggregationResultsImpl) histogramAggregator.getResults(aggregatorConfiguration);
        aggregationResults.setDescription("pb.metadata.profiling.server.stats.description.histogram");
        columnStatisticsList.add(convertAggregationToStatistics(runId, aggregationResults, "Internal Rule", fieldName, ProfilingUtil.getStatsID("Internal Rule", "pb.metadata.profiling.server.stats.histogram"), "pb.metadata.profiling.server.stats.histogram", fieldName, AggregatorType.Histogram));
        Aggregator percentileAggregator = AggregatorFactory.createAggregator(AggregatorType.Percentile.toString());
        aggregationResults = (AggregationResultsImpl) percentileAggregator.getResults(aggregatorConfiguration);
        aggregationResults.setDescription("pb.metadata.profiling.server.stats.description.percentile");
        columnStatisticsList.add(convertAggregationToStatistics(runId, aggregationResults, "Internal Rule", fieldName, ProfilingUtil.getStatsID("Internal Rule", "pb.metadata.profiling.server.stats.percentile"), "pb.metadata.profiling.server.stats.percentile", fieldName, AggregatorType.Percentile));
        return columnStatisticsList;
    }

    private List<ColumnStatisticsEntity> getDateStats(String runId, String fieldName, AggregatorConfiguration aggregatorConfiguration) throws ProfilingException {
        List<ColumnStatisticsEntity> columnStatisticsEntityList = new ArrayList<>();
        // Min and max go through the same helper as for numeric fields, which leaves ImageName set
        // to min in the shared configuration.
        columnStatisticsEntityList.addAll(getMinMax(runId, fieldName, aggregatorConfiguration));
        Aggregator aggregator = AggregatorFactory.createAggregator(AggregatorType.DateHistogram.toString());
        AggregationResultsImpl aggregationResults = (AggregationResultsImpl) aggregator.getResults(aggregatorConfiguration);
        aggregationResults.setDescription("pb.metadata.profiling.server.stats.description.datehistogram");
        // A date histogram result with no type is dropped, so this list may hold only the max and
        // min entities.
        if (aggregationResults.getType() != null) {
            columnStatisticsEntityList.add(convertAggregationToStatistics(runId, aggregationResults, "Internal Rule", fieldName, ProfilingUtil.getStatsID("Internal Rule", "pb.metadata.profiling.server.stats.datehistogram"), "pb.metadata.profiling.server.stats.datehistogram", fieldName, AggregatorType.DateHistogram));
        }
        return columnStatisticsEntityList;
    }

    /**
     * Returns exactly two entities, max first and then min, each run with ImageName set to its own
     * name. The option stays in the configuration for the caller to remove or overwrite.
     */
    private List<ColumnStatisticsEntity> getMinMax(String runId, String fieldName, AggregatorConfiguration aggregatorConfiguration) throws ProfilingException {
        List<ColumnStatisticsEntity> columnStatisticsList = new ArrayList<>();
        Aggregator maxAggregator = AggregatorFactory.createAggregator(AggregatorType.Max.toString());
        aggregatorConfiguration.addOption("ImageName","max");
        AggregationResultsImpl aggregationResults = (AggregationResultsImpl) maxAggregator.getResults(aggregatorConfiguration);
        aggregationResults.setDescription("pb.metadata.profiling.server.stats.description.max");
        columnStatisticsList.add(convertAggregationToStatistics(runId, aggregationResults, "Internal Rule", fieldName, ProfilingUtil.getStatsID("Internal Rule", "pb.metadata.profiling.server.stats.max"), "pb.metadata.profiling.server.stats.max", fieldName, AggregatorType.Max));
        Aggregator minAggregator = AggregatorFactory.createAggregator(AggregatorType.Min.toString());
        aggregatorConfiguration.addOption("ImageName","min");
        aggregationResults = (AggregationResultsImpl) minAggregator.getResults(aggregatorConfiguration);
        aggregationResults.setDescription("pb.metadata.profiling.server.stats.description.min");
        columnStatisticsList.add(convertAggregationToStatistics(runId, aggregationResults, "Internal Rule", fieldName, ProfilingUtil.getStatsID("Internal Rule", "pb.metadata.profiling.server.stats.min"), "pb.metadata.profiling.server.stats.min", fieldName, AggregatorType.Min));
        return columnStatisticsList;
    }
}
