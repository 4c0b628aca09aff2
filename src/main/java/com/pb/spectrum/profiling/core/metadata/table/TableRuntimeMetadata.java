/*
 * Per-run metadata for a table: pairs the run ID with a TableAggregatorMetadata that holds the
 * schema and the aggregator type names. Both fields stay null until their setters are called.
 */
package com.pb.spectrum.profiling.core.metadata.table;

import com.pb.spectrum.profiling.core.metadata.EntityRuntimeMetadata;

public class TableRuntimeMetadata implements EntityRuntimeMetadata {
    private String runID;
    private TableAggregatorMetadata tableAggregatorMetadata;

    public TableAggregatorMetadata getTableAggregatorMetadata() {
        return tableAggregatorMetadata;
    }

    public void setTableAggregatorMetadata(TableAggregatorMetadata tableAggregatorMetadata) {
        this.tableAggregatorMetadata = tableAggregatorMetadata;
    }

    @Override
    public String getRunID() {
        return runID;
    }

    public void setRunID(String runID) {
        this.runID = runID;
    }
}
