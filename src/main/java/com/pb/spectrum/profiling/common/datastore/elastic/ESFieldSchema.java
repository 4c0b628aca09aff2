package com.pb.spectrum.profiling.common.datastore.elastic;

/**
 * One field of the profiling store's index: its name, its store type and how it is indexed.
 */
public class ESFieldSchema {
    private final String indexFieldName;
    private final String type;
    private final boolean analyzed;
    private final boolean stored;

    public ESFieldSchema(String indexFieldName, String type, boolean analyzed, boolean stored) {
        this.indexFieldName = indexFieldName;
        this.type = type;
        this.analyzed = analyzed;
        this.stored = stored;
    }

    public String getIndexFieldName() {
        return indexFieldName;
    }

    public String getType() {
        return type;
    }

    public boolean isAnalyzed() {
        return analyzed;
    }

    public boolean isStored() {
        return stored;
    }
}
