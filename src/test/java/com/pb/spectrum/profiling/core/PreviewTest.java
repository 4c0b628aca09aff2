/*
 * Checks previews, the records behind one value or bucket of a statistic. They run against the six
 * profiled fixture rows and against a separate twelve-record index spread over three shards.
 * Column previews go through ColumnResultsGenerator and row-level ones through
 * TableResultsGenerator, each given the store client and a fixture-built PreviewRequest. Results
 * are reduced to each record's sorted name, so no check depends on the order in which hits come
 * back.
 */
package com.pb.spectrum.profiling.core;

import static org.junit.Assert.assertEquals;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.results.PreviewRequest;
import com.pb.spectrum.profiling.common.results.PreviewResults;
import com.pb.spectrum.profiling.core.aggregator.HistogramAggregator;
import com.pb.spectrum.profiling.core.results.ColumnResultsGenerator;
import com.pb.spectrum.profiling.core.results.TableResultsGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.elasticsearch.common.settings.Settings;
import org.junit.BeforeClass;
import org.junit.Test;

public class PreviewTest {
    private static ProfilingFixture.Profiled profiled;

    @BeforeClass
    public static void profile() throws Exception {
        profiled = ProfilingFixture.profile();
    }

    private static List<Object> names(PreviewResults preview) {
        List<Object> names = new ArrayList<>();
        for (Map<String, Object> record : preview.getResults()) {
            names.add(record.get("name"));
        }
        // Sorting by string form lets the blank name, and any missing one, sit in the same list as
        // the others.
        return sorted(names);
    }

    private static List<Object> columnPreview(String field, String aggregatorType, String value) throws ProfilingException {
        return names(new ColumnResultsGenerator().getPreview(profiled.client, profiled.previewRequest(field, aggregatorType, value)));
    }

    @Test
    public void completenessPreviews() throws Exception {
        // City is complete for Paris, Paris, Rome and Oslo, the rows of Ann, Bob, Eve and the
        // nameless record. Dan's null city goes to Null and Cid's blank city to Empty String.
        assertEquals(list("Ann", "Bob", "Eve", ""), columnPreview("city", "Completeness", "Complete"));
        assertEquals(list("Dan"), columnPreview("city", "Completeness", "Null"));
        assertEquals(list("Cid"), columnPreview("city", "Completeness", "Empty String"));
        assertEquals(list("Ann", "Bob", "Cid", "Eve", ""), columnPreview("age", "Completeness", "Complete"));
    }

    @Test
    public void rowLevelCompletenessPreviews() throws Exception {
        // Row-level previews take the index field name of the table-level null count field, not a
        // column name.
        String field = profiled.schema.getTableLevelProfilingStoreFields().get("TableLevelNullField").getIndexFieldName();
        TableResultsGenerator generator = new TableResultsGenerator();
        // Complete rows are those with a null or blank count of 0, which are Ann and Bob. The
        // other four have 1 or 2.
        assertEquals(list("Ann", "Bob"),
                names(generator.getPreview(profiled.client, profiled.previewRequest(field, "RowLevelCompleteness", "Complete Rows"))));
        assertEquals(list("Cid", "Dan", "Eve", ""),
                names(generator.getPreview(profiled.client, profiled.previewRequest(field, "RowLevelCompleteness", "Incomplete Rows"))));
    }

    @Test
    public void histogramBucketPreview() throws Exception {
        PreviewRequest request = profiled.previewRequest("age", "Histogram", "30");
        // The value is the bucket's lower bound and the interval its width. So 30 with 20 covers
        // ages from 30 up to, but not including, 50: Ann and Eve at 30 and Bob at 40, but not Cid
        // at 50.
        request.setStatisticsOptions(Collections.singletonMap(HistogramAggregator.HISTOGRAM_INTERVAL, 20L));
        assertEquals(list("Ann", "Bob", "Eve"), names(new ColumnResultsGenerator().getPreview(profiled.client, request)));
    }

    @Test
    public void pagesOfAnIndexWithSeveralShardsHoldTheirWindowOnly() throws Exception {
        // Twelve records on three shards; none has a city, and all share one age and one date bucket.
        ProfilingFixture.Profiled sharded = new ProfilingFixture.Profiled();
        sharded.client = ProfilingFixture.newStoreClient();
        // The index is created before any document is indexed, so the three-shard setting applies.
        // Each page must then be cut from hits spread over all shards.
        sharded.client.getTransportClient().admin().indices().prepareCreate(sharded.client.getIndexName())
                .setSettings(Settings.builder().put("number_of_shards", 3).put("number_of_replicas", 0)).get();
        List<Object> expected = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            expected.add("n" + i);
            sharded.client.getTransportClient().prepareIndex(sharded.client.getIndexName(), sharded.client.getTypeName(), "id" + i)
                    .setSource("name", "n" + i, "age", i, "joined", i * 1000L).get();
        }
        expected = sorted(expected);
        // Every record has a name and none has a city. Every age falls in bucket 0 of width 100,
        // and every date, at most 11,000 ms, falls in bucket 0 of width 100,000 ms. So each of the
        // four previews covers all twelve records.
        assertEquals(expected, pages(sharded, "name", "Completeness", "Complete", null));
        assertEquals(expected, pages(sharded, "city", "Completeness", "Null", null));
        assertEquals(expected, pages(sharded, "age", "Histogram", "0", Collections.singletonMap(HistogramAggregator.HISTOGRAM_INTERVAL, 100L)));
        assertEquals(expected, pages(sharded, "joined", "DateHistogram", "0", Collections.singletonMap("DateHistogramInterval", 100000L)));
    }

    /**
     * The names on the pages of five records that cover the index, each page checked to hold its
     * window only.
     */
    private static List<Object> pages(ProfilingFixture.Profiled sharded, String field, String aggregatorType, String value,
            Map<String, Object> options) throws ProfilingException {
        List<Object> names = new ArrayList<>();
        // Windows 0 to 5, 5 to 10 and 10 to 15 give pages of 5, 5 and 2 records. Their sorted
        // union must equal all twelve names, so no record is repeated or skipped across pages.
        for (int from = 0; from < 12; from += 5) {
            PreviewRequest request = sharded.previewRequest(field, aggregatorType, value);
            request.setFrom(from);
            request.setTo(from + 5);
            request.setStatisticsOptions(options);
            List<Object> page = names(new ColumnResultsGenerator().getPreview(sharded.client, request));
            assertEquals(Math.min(5, 12 - from), page.size());
            names.addAll(page);
        }
        return sorted(names);
    }

    @Test(expected = ProfilingException.class)
    public void valueTheAggregatorDoesNotKnowFails() throws Exception {
        // Half is not a completeness value, so the preview is refused.
        columnPreview("city", "Completeness", "Half");
    }

    @Test
    public void fromAndToAreKeptWithinTheRecordCount() throws Exception {
        PreviewRequest request = profiled.previewRequest("city", "Completeness", "Complete");
        request.setFrom(-5);
        request.setTo(100);
        PreviewResults preview = new ColumnResultsGenerator().getPreview(profiled.client, request);
        // The window is clamped to the six records: from -5 becomes 0, and to 100 becomes 6.
        assertEquals(0, preview.getFrom());
        assertEquals(6, preview.getTo());

        request = profiled.previewRequest("city", "Completeness", "Empty String");
        request.setFrom(8);
        try {
            new ColumnResultsGenerator().getPreview(profiled.client, request);
            throw new AssertionError("a range past the records must be refused");
        } catch (ProfilingException expected) {
            // The refused request has already been changed: its from is cut from 8 down to the
            // record count 6 before the exception is thrown.
            assertEquals(6, request.getFrom());
        }
    }

    private static List<Object> list(Object... names) {
        return sorted(new ArrayList<>(Arrays.asList(names)));
    }

    private static List<Object> sorted(List<Object> names) {
        Collections.sort(names, (a, b) -> String.valueOf(a).compareTo(String.valueOf(b)));
        return names;
    }
}
