package com.pb.spectrum.profiling.core.metadata.field;

import java.util.List;

/**
 * Run metadata of a virtual field, which a rule derives from several input fields.
 */
public class VirtualFieldRuntimeMetadata extends FieldRuntimeMetadata {
    private List<String> inputFields;

    public List<String> getInputFields() {
        return inputFields;
    }

    public void setInputFields(List<String> inputFields) {
        this.inputFields = inputFields;
    }
}
