/*
 * Runs aggregators that AggregatorFactory creates by type name against six rows, which
 * ProfilingFixture profiles into a new index once before any test here. Each check builds a
 * configuration holding the store client, one field's schema and at most one option. It then asks
 * the factory for the aggregator and reads its named results. The expected counts are traced by
 * hand from the fixture rows.
 */
package com.pb.spectrum.profiling.core;

import static org.junit.Assert.assertEquals;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.elastic.ESFieldSchema;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.core.aggregator.Aggregator;
import com.pb.spectrum.profiling.core.aggregator.AggregatorFactory;
import com.pb.spectrum.profiling.core.aggregator.config.AggregatorConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class AggregatorFactoryTest {
    private static ProfilingFixture.Profiled profiled;

    @BeforeClass
    public static void profile() throws Exception {
        profiled = ProfilingFixture.profile();
    }

    /**
     * Takes exactly one option; the histogram test builds its configuration by hand because it
     * passes none.
     */
    private static AggregationResults run(String aggregatorType, ESFieldSchema field, String option, Object value) throws ProfilingException {
        AggregatorConfiguration configuration = new AggregatorConfiguration();
        configuration.setProfilingStoreClient(profiled.client);
        configuration.setEsFieldSchema(field);
        configuration.addOption(option, value);
        return AggregatorFactory.createAggregator(aggregatorType).getResults(configuration);
    }

    private static ESFieldSchema rowLevelNullField() {
        // Reads the table-level store field that holds each row's count of null or blank values.
        return profiled.schema.getTableLevelProfilingStoreFields().get("TableLevelNullField");
    }

    @Test
    public void frequencyBreakDownByTypeName() throws Exception {
        // Row null counts 0, 0, 1, 2, 1, 1.
        AggregationResults results = run("FrequencyBreakDown", rowLevelNullField(), "FieldCount", 10);
        assertEquals(2L, results.getResult("Perfect"));
        // A span of 10 / 5 = 2: Good is [1, 3), Average [3, 5).
        assertEquals(4L, results.getResult("Good"));
        assertEquals(0L, results.getResult("Average"));
        // FieldCount 10 gives six labels, one more than the five that FieldCount 5 gives in the
        // next test.
        assertEquals(6, results.getResults().size());
    }

    @Test
    public void frequencyBreakDownLabelsForSmallFieldCounts() throws Exception {
        // Perfect comes first and Worst last for every count from 2 to 5. Good, then Bad, then OK
        // are added between them as the count grows.
        assertEquals(Arrays.asList("Perfect", "Worst"), labels(2));
        assertEquals(Arrays.asList("Perfect", "Good", "Worst"), labels(3));
        assertEquals(Arrays.asList("Perfect", "Good", "Bad", "Worst"), labels(4));
        assertEquals(Arrays.asList("Perfect", "Good", "OK", "Bad", "Worst"), labels(5));
        // The rows with 2 null or blank fields reach the last range too.
        assertEquals(4L, run("FrequencyBreakDown", rowLevelNullField(), "FieldCount", 2).getResult("Worst"));
    }

    private static List<String> labels(int fieldCount) throws ProfilingException {
        // Uses the key order of the results map, so these checks also fix the order in which the
        // labels are produced.
        return new ArrayList<>(run("FrequencyBreakDown", rowLevelNullField(), "FieldCount", fieldCount).getResults().keySet());
    }

    @Test
    public void validityKeepsTypesAboveTheSemanticLimitAndCountsTheRestInvalid() throws Exception {
        ESFieldSchema city = profiled.schema.getProfilingStoreFieldMetadata().get("city").getEsFieldSchema();
        // Paris is 2 of 6 records, Rome and Oslo 1 each; the null and the blank are counted nowhere.
        AggregationResults results = run("ValidityAggregator", city, "pb.metadata.profiling.server.stats.options.semanticlimit", 20);
        // With limit 20, Paris is 2 of 6, about 33 percent, and keeps its own key. Rome and Oslo
        // are 1 of 6 each, about 17 percent, so both go into Invalid, giving 2.
        assertEquals(Arrays.asList("Paris", "Invalid"), new ArrayList<>(results.getResults().keySet()));
        assertEquals(2L, results.getResult("Invalid"));

        results = run("ValidityAggregator", city, "pb.metadata.profiling.server.stats.options.semanticlimit", 10);
        // With limit 10, the 17 percent of Rome and of Oslo passes. Each keeps its own key, and
        // Invalid makes the fourth.
        assertEquals(1L, results.getResult("Rome"));
        assertEquals(4, results.getResults().size());
    }

    @Test
    public void histogramIntervalsAreReadAsLongs() throws Exception {
        // The second run reads back the interval that the first one derived and stored.
        AggregatorConfiguration configuration = new AggregatorConfiguration();
        configuration.setProfilingStoreClient(profiled.client);
        configuration.setEsFieldSchema(profiled.schema.getProfilingStoreFieldMetadata().get("age").getEsFieldSchema());
        Aggregator histogram = AggregatorFactory.createAggregator("Histogram");
        // Two calls on one aggregator and one configuration must give equal buckets. That holds
        // only if the interval stored by the first call is read back as the same long value.
        assertEquals(histogram.getResults(configuration).getResults(), histogram.getResults(configuration).getResults());

        // 5,000,000,000 ms (about 58 days), past the int range: each of the five dated rows is counted.
        ESFieldSchema joined = profiled.schema.getProfilingStoreFieldMetadata().get("joined").getEsFieldSchema();
        long dated = 0;
        for (Object count : run("DateHistogram", joined, "DateHistogramInterval", "5000000000").getResults().values()) {
            // Bucket counts come back as Long. Their sum checks that no dated row is lost; Eve's
            // null date is the one row of six left out.
            dated += (Long) count;
        }
        assertEquals(5L, dated);
    }

    @Test(expected = ProfilingException.class)
    public void unknownAggregatorTypeFails() throws Exception {
        AggregatorFactory.createAggregator("max");
    }
}
