/*
 * Turns the table-level aggregator types listed in a run's metadata into persistable statistics,
 * and serves previews. For each aggregator type, getStats builds a fresh configuration from the
 * table's ES field schema and the store client, asks the factory for the aggregator, runs it, and
 * wraps the results in an entity tagged with the run ID, a fixed rule name and a stats ID.
 * getPreview skips the metadata and hands the request straight to the aggregator that the factory
 * returns for the requested type.
 */
package com.pb.spectrum.profiling.core.results;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.ProfilingUtil;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.PreviewRequest;
import com.pb.spectrum.profiling.common.results.PreviewResults;
import com.pb.spectrum.profiling.common.stats.Statistics;
import com.pb.spectrum.profiling.core.aggregator.Aggregator;
import com.pb.spectrum.profiling.core.aggregator.AggregatorFactory;
import com.pb.spectrum.profiling.core.aggregator.TableLevelAggregator;
import com.pb.spectrum.profiling.core.aggregator.config.AggregatorConfiguration;
import com.pb.spectrum.profiling.core.metadata.EntityRuntimeMetadata;
import com.pb.spectrum.profiling.core.metadata.table.TableAggregatorMetadata;
import com.pb.spectrum.profiling.core.metadata.table.TableRuntimeMetadata;
import com.pb.spectrum.profiling.core.stats.persistence.table.TableStatisticsEntity;

import java.util.ArrayList;
import java.util.List;

public class TableResultsGenerator implements ResultsGenerator {
    @Override
    public List<Statistics> getStats(ProfilingStoreClient profilingStoreClient,
            EntityRuntimeMetadata entityRuntimeMetadata) throws ProfilingException {
        List<Statistics> statisticsList = new ArrayList<>();
        // The cast throws ClassCastException if the caller passes metadata for anything other than
        // a table, so this generator only works with table runs.
        TableRuntimeMetadata tableRuntimeMetadata = (TableRuntimeMetadata) entityRuntimeMetadata;
        TableAggregatorMetadata tableAggregatorMetadata = tableRuntimeMetadata.getTableAggregatorMetadata();

        for (String aggregatorType : tableAggregatorMetadata.getAggregatorTypeList()) {
            // A new configuration is built on each pass, so nothing set on it while one aggregator
            // runs carries into the next.
            AggregatorConfiguration aggregatorConfiguration = new AggregatorConfiguration();
            aggregatorConfiguration.setEsFieldSchema(tableAggregatorMetadata.getEsFieldSchema());
            aggregatorConfiguration.setProfilingStoreClient(profilingStoreClient);
            // The factory result is cast to TableLevelAggregator, so every listed type must map to
            // a table-level aggregator or the loop stops with ClassCastException.
            TableLevelAggregator aggregator = (TableLevelAggregator) AggregatorFactory.createAggregator(aggregatorType);
            AggregationResults aggregationResults = aggregator.getResults(aggregatorConfiguration);
            // The stats ID and the rule name set in getTableStatistics both use the literal
            // "Internal Rule", so table statistics differ only by aggregator type.
            statisticsList
                    .add(getTableStatistics(tableRuntimeMetadata.getRunID(), aggregationResults,
                            tableAggregatorMetadata.getEsFieldSchema().getIndexFieldName(),
                            ProfilingUtil.getStatsID("Internal Rule", aggregatorType),
                            aggregator.getName(), aggregatorType));
        }
        return statisticsList;
    }

    @Override
    public PreviewResults getPreview(ProfilingStoreClient profilingStoreClient, PreviewRequest previewRequest)
            throws ProfilingException {
        Aggregator aggregator = AggregatorFactory.createAggregator(previewRequest.getAggregatorType());
        return aggregator.getPreview(profilingStoreClient, previewRequest);
    }

    /**
     * Copies the identifying values onto a new entity and also stores the results as JSON text; a
     * Jackson serialization failure is rethrown as ProfilingException and no entity is returned.
     */
    private TableStatisticsEntity getTableStatistics(String runID, AggregationResults aggregationResults,
            String esFieldName, String statsId, String statsName, String aggregatorType) throws ProfilingException {
        TableStatisticsEntity tableStatistics = new TableStatisticsEntity();
        tableStatistics.setProfileTableRunId(runID);
        tableStatistics.setAggregationResults(aggregationResults);
        tableStatistics.setAggregatorType(aggregatorType);
        tableStatistics.setRuleName("Internal Rule");
        tableStatistics.setStatisticsName(statsName);
        tableStatistics.setStatisticsID(statsId);
        tableStatistics.setProfilingStoreFieldName(esFieldName);
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            tableStatistics.setStatisticsAsJSON(objectMapper.writeValueAsString(aggregationResults));
        } catch (JsonProcessingException e) {
            throw new ProfilingException(e);
        }
        return tableStatistics;
    }
}
