/*
 * Groups a field schema with a list of aggregator type names for table-level profiling; the
 * constructor creates the list, so names can be appended right after construction.
 */
package com.pb.spectrum.profiling.core.metadata.table;

import com.pb.spectrum.profiling.common.datastore.elastic.ESFieldSchema;

import java.util.ArrayList;
import java.util.List;

public class TableAggregatorMetadata {
    private ESFieldSchema esFieldSchema;
    private List<String>  aggregatorTypeList;

    public ESFieldSchema getEsFieldSchema() {
        return esFieldSchema;
    }

    public void setEsFieldSchema(ESFieldSchema esFieldSchema) {
        this.esFieldSchema = esFieldSchema;
    }

    public List<String> getAggregatorTypeList() {
        return aggregatorTypeList;
    }

    /**
     * Appends without checking for duplicates.
     */
    public void addAggregatorTypeList(String aggregatorType) {
        this.aggregatorTypeList.add(aggregatorType);
    }

    public TableAggregatorMetadata() {
        this.aggregatorTypeList = new ArrayList<String>();
    }
}
