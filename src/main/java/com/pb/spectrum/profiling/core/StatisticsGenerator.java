/*
 * Collects profiling statistics by walking three maps from the store schema and passing each
 * entry, together with the shared store client, to a results generator of the matching kind.
 * createStats runs the column, virtual column and table passes in that order and joins their
 * lists, so the output keeps that grouping. The three fields are set once in the constructor and
 * read by every pass. The table pass builds fresh metadata for each table-level field and stamps
 * it with the run ID from the runtime settings. A ProfilingException from any generator ends the
 * whole run, and statistics gathered before it are discarded.
 */
package com.pb.spectrum.profiling.core;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.datastore.elastic.ESFieldSchema;
import com.pb.spectrum.profiling.common.stats.Statistics;
import com.pb.spectrum.profiling.core.aggregator.config.ExtendedAggregatorType;
import com.pb.spectrum.profiling.core.metadata.field.FieldRuntimeMetadata;
import com.pb.spectrum.profiling.core.metadata.table.TableAggregatorMetadata;
import com.pb.spectrum.profiling.core.metadata.table.TableRuntimeMetadata;
import com.pb.spectrum.profiling.core.results.ColumnResultsGenerator;
import com.pb.spectrum.profiling.core.results.ResultsGenerator;
import com.pb.spectrum.profiling.core.results.TableResultsGenerator;
import com.pb.spectrum.profiling.core.results.VirtualColumnResultGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StatisticsGenerator {
    /**
     * Used to fetch the data from the store that holds the profiling data
     */
    private ProfilingStoreClient mProfilingStoreClient;
    /**
     * Provides the field metadata and table level fields present in the profiling store
     */
    private ProfilingStoreSchema mProfilingStoreSchema;
    /**
     * Provides the runtime settings, such as the run ID used for the table level stats
     */
    private ProfilingRuntimeSettings mProfilingRuntimeSettings;

    /**
     * A constructor which is used to initialize the instance variables
     *
     * @param pProfilingStoreClient     client for the profiling store
     * @param pProfilingStoreSchema     schema of the profiling store
     * @param pProfilingRuntimeSettings runtime settings of the profiling run
     */
    public StatisticsGenerator (ProfilingStoreClient pProfilingStoreClient, ProfilingStoreSchema pProfilingStoreSchema, ProfilingRuntimeSettings pProfilingRuntimeSettings) {
        // References are stored without checks, so a null argument only fails later, when
        // createStats reaches the pass that uses it.
        this.mProfilingStoreClient = pProfilingStoreClient;
        this.mProfilingStoreSchema = pProfilingStoreSchema;
        this.mProfilingRuntimeSettings = pProfilingRuntimeSettings;

    }

    /**
     * Creates the column, virtual column and table level statistics
     */
    public List<Statistics> createStats () throws ProfilingException {
        // The order of the addAll calls fixes the order of the result: all column statistics, then
        // virtual column, then table; swapping them changes what callers receive first.
        List<Statistics> lStatisticsList = new ArrayList<>();
        lStatisticsList.addAll(createColumnStats());
        lStatisticsList.addAll(createVirtualColumnStats());
        lStatisticsList.addAll(createTableStats());
        return lStatisticsList;
    }

    private List<Statistics> createVirtualColumnStats () throws ProfilingException {
        List<Statistics> lStatisticsList = new ArrayList<>();
        // One generator instance serves every virtual field, typed as the ResultsGenerator
        // interface.
        ResultsGenerator lVirtualColumnResultsGenerator = new VirtualColumnResultGenerator();
        // Only the metadata value is passed on; the map key is unused, and an empty map yields an
        // empty list.
        for(Map.Entry<String, FieldRuntimeMetadata> lVirtualFieldRuntimeMetadataEntry : mProfilingStoreSchema.getProfilingStoreVirtualFieldMetadata().entrySet()) {
            List<Statistics> lColumnSpecificStatisticList = lVirtualColumnResultsGenerator.getStats(mProfilingStoreClient, lVirtualFieldRuntimeMetadataEntry.getValue());
            lStatisticsList.addAll(lColumnSpecificStatisticList);
        }
        return  lStatisticsList;
    }

    private List<Statistics> createColumnStats () throws ProfilingException {
        List<Statistics> lStatisticsList = new ArrayList<>();
        ColumnResultsGenerator lColumnResultsGenerator = new ColumnResultsGenerator();
        // Regular fields follow the same per-entry path as virtual fields, but through a
        // ColumnResultsGenerator.
        for (Map.Entry<String,FieldRuntimeMetadata> lFieldRuntimeMetadataEntry : mProfilingStoreSchema.getProfilingStoreFieldMetadata().entrySet()) {
            List<Statistics> lColumnSpecificStatisticList = lColumnResultsGenerator.getStats(mProfilingStoreClient, lFieldRuntimeMetadataEntry.getValue());
            lStatisticsList.addAll(lColumnSpecificStatisticList);
        }
        return lStatisticsList;
    }

    private  List<Statistics> createTableStats () throws ProfilingException {
        List<Statistics> lTableStatisticsList = new ArrayList<>();
        TableResultsGenerator lTableResultsGenerator = new TableResultsGenerator();
        for(Map.Entry<String, ESFieldSchema> lTableLevelFieldEntry : mProfilingStoreSchema.getTableLevelProfilingStoreFields().entrySet()) {
            // New metadata objects are created for each entry so aggregator types added for one
            // field cannot carry over into the next; every entry gets the same run ID.
            TableRuntimeMetadata lTableRuntimeMetadata = new TableRuntimeMetadata();
            lTableRuntimeMetadata.setRunID(mProfilingRuntimeSettings.getProfileTableRunID());

            TableAggregatorMetadata lTableAggregatorMetadata = new TableAggregatorMetadata();
            lTableAggregatorMetadata.setEsFieldSchema(lTableLevelFieldEntry.getValue());

            // Only the entry whose key equals "TableLevelNullField" exactly (case-sensitive) gets
            // the two row-level aggregator types; other table-level fields reach the generator
            // with no types added here.
            if(lTableLevelFieldEntry.getKey().equals("TableLevelNullField")) {
                lTableAggregatorMetadata.addAggregatorTypeList(ExtendedAggregatorType.RowLevelNullCountFrequency.toString());
                lTableAggregatorMetadata.addAggregatorTypeList(ExtendedAggregatorType.RowLevelCompleteness.toString());
            }

            lTableRuntimeMetadata.setTableAggregatorMetadata(lTableAggregatorMetadata);
            // Each field's statistics are appended as soon as they are produced; an exception here
            // stops the loop and drops the list built so far.
            lTableStatisticsList.addAll(lTableResultsGenerator.getStats(mProfilingStoreClient, lTableRuntimeMetadata));
        }

        return lTableStatisticsList;
    }
}
