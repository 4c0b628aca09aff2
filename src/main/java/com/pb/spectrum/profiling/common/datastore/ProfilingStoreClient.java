package com.pb.spectrum.profiling.common.datastore;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.elastic.ESFieldSchema;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.elasticsearch.client.Client;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.metrics.stats.extended.ExtendedStats;

/**
 * The client of one profiling store: one Elasticsearch index, whose documents are all of one type.
 */
public class ProfilingStoreClient {
    private final Client transportClient;
    private final IndexConfiguration indexConfiguration;

    public ProfilingStoreClient(Client transportClient, IndexConfiguration indexConfiguration) {
        this.transportClient = transportClient;
        this.indexConfiguration = indexConfiguration;
    }

    public Client getTransportClient() {
        return transportClient;
    }

    public IndexConfiguration getIndexConfiguration() {
        return indexConfiguration;
    }

    public String getIndexName() {
        return indexConfiguration.getIndexName();
    }

    public String getTypeName() {
        return indexConfiguration.getTypeName();
    }

    /**
     * Creates the index with one shard and no replicas, and maps each field with its type. A string
     * field that is not analyzed is matched and counted by its whole value.
     *
     * @param fields the profiling store schema's field list
     */
    public void createIndex(List<ESFieldSchema> fields) throws ProfilingException {
        try {
            XContentBuilder mapping = XContentFactory.jsonBuilder().startObject().startObject(getTypeName()).startObject("properties");
            for (ESFieldSchema field : fields) {
                mapping.startObject(field.getIndexFieldName()).field("type", field.getType()).field("store", field.isStored());
                if (field.getType().equals("string") && !field.isAnalyzed()) {
                    mapping.field("index", "not_analyzed");
                }
                mapping.endObject();
            }
            mapping.endObject().endObject().endObject();
            transportClient.admin().indices().prepareCreate(getIndexName())
                    .setSettings(Settings.builder().put("number_of_shards", 1).put("number_of_replicas", 0))
                    .addMapping(getTypeName(), mapping).get();
        } catch (IOException e) {
            throw new ProfilingException(e);
        }
    }

    /**
     * Indexes one document. The map is serialized here, so the caller may reuse it for the next
     * document.
     */
    public void indexDocument(Map<String, Object> document) {
        transportClient.prepareIndex(getIndexName(), getTypeName()).setSource(document).get();
    }

    /**
     * Refreshes the index, so every indexed document is counted, then counts them.
     */
    public long getIndexedDocumentCount() {
        transportClient.admin().indices().prepareRefresh(getIndexName()).get();
        return transportClient.prepareSearch(getIndexName()).setTypes(getTypeName()).setSize(0).get().getHits().getTotalHits();
    }

    /**
     * The extended statistics (count, min, max, average, sum of squares, variance, standard
     * deviation) of one field over the whole index.
     */
    public ExtendedStats getStatisticalAggregations(ESFieldSchema esFieldSchema) {
        return transportClient.prepareSearch(getIndexName())
                .addAggregation(AggregationBuilders.extendedStats("ExtendedStats").field(esFieldSchema.getIndexFieldName()))
                .get().getAggregations().get("ExtendedStats");
    }
}
