/*
 * Carries one field's per-run profiling inputs: its name, the run ID, a field schema, a virtual
 * flag and the rule aggregator metadata attached to it. The results generator reads the name and
 * schema for built-in statistics and walks the aggregator metadata list for rule statistics.
 */
package com.pb.spectrum.profiling.core.metadata.field;

import com.pb.spectrum.profiling.common.datastore.elastic.ESFieldSchema;
import com.pb.spectrum.profiling.core.metadata.EntityRuntimeMetadata;

import java.util.ArrayList;
import java.util.List;

public class FieldRuntimeMetadata implements EntityRuntimeMetadata {
    private String runID;
    private String fieldName;
    private boolean isVirtual = false;
    private ESFieldSchema esFieldSchema;
    /**
     * Starts empty, so a field with no rules yields no rule statistics; addRuleRuntimeMetadata
     * appends entries in call order.
     */
    private List<FieldAggregatorMetadata> fieldAggregatorMetadataList = new ArrayList<>();

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public List<FieldAggregatorMetadata> getFieldAggregatorMetadataList() {
        return fieldAggregatorMetadataList;
    }

    public void addRuleRuntimeMetadata(FieldAggregatorMetadata fieldAggregatorMetadata) {
        fieldAggregatorMetadataList.add(fieldAggregatorMetadata);
    }

    public boolean isVirtual() {
        return isVirtual;
    }

    public void setVirtual(boolean virtual) {
        isVirtual = virtual;
    }

    public ESFieldSchema getEsFieldSchema() {
        return esFieldSchema;
    }

    public void setEsFieldSchema(ESFieldSchema esFieldSchema) {
        this.esFieldSchema = esFieldSchema;
    }

    public void setRunID(String runID) {
        this.runID = runID;
    }

    @Override
    public String getRunID() {
        return runID;
    }
}
