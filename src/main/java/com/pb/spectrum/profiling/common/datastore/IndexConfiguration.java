package com.pb.spectrum.profiling.common.datastore;

/**
 * Names the profiling store's index and the type its documents are indexed under.
 */
public class IndexConfiguration {
    private final String indexName;
    private final String typeName;

    public IndexConfiguration(String indexName, String typeName) {
        this.indexName = indexName;
        this.typeName = typeName;
    }

    public String getIndexName() {
        return indexName;
    }

    public String getTypeName() {
        return typeName;
    }
}
