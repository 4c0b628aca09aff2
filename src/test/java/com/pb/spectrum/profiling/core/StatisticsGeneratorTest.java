/*
 * Profiles the fixture data once for the whole class, then runs StatisticsGenerator.createStats on
 * the resulting store client, schema and settings. Each test looks statistics up by column and
 * statistics name and checks their aggregation results. The tests cover completeness, numeric and
 * date aggregations, frequency and uniqueness, a rule's own aggregator, a virtual field's
 * statistic and the table-level row completeness.
 */
package com.pb.spectrum.profiling.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.stats.Statistics;
import com.pb.spectrum.profiling.core.stats.persistence.column.ColumnStatisticsEntity;
import com.pb.spectrum.profiling.core.stats.persistence.column.virtual.VirtualColumnStatisticsEntity;
import com.pb.spectrum.profiling.core.stats.persistence.table.TableStatisticsEntity;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class StatisticsGeneratorTest {
    /**
     * Filled once in createStats and shared by every test, so tests only read it and must not
     * change it.
     */
    private static List<Statistics> statistics;

    @BeforeClass
    public static void createStats() throws Exception {
        // profiled holds the store client, schema and settings of the fixture run, which
        // createStats reads.
        ProfilingFixture.Profiled profiled = ProfilingFixture.profile();
        statistics = new StatisticsGenerator(profiled.client, profiled.schema, profiled.settings).createStats();
    }

    /**
     * The column statistic of that column and name, or null when there is none.
     */
    static ColumnStatisticsEntity column(List<Statistics> statistics, String column, String statisticsName) {
        // Linear scan that returns the first match; entries that are not ColumnStatisticsEntity
        // are skipped before any cast.
        for (Statistics statistic : statistics) {
            if (statistic instanceof ColumnStatisticsEntity && ((ColumnStatisticsEntity) statistic).getColumnName().equals(column)
                    && ((ColumnStatisticsEntity) statistic).getStatisticsName().equals(statisticsName)) {
                return (ColumnStatisticsEntity) statistic;
            }
        }
        return null;
    }

    private static AggregationResults results(String column, String statisticsName) {
        // A missing statistic makes this throw NullPointerException, so the test fails at the
        // lookup rather than at a later assertion.
        return column(statistics, column, statisticsName).getAggregationResults();
    }

    @Test
    public void completenessCountsNullEmptyAndComplete() {
        // The six city values split into 1 null, 1 empty string and 4 complete; age has no Empty
        // String entry, so getResult gives null there.
        AggregationResults city = results("city", "pb.metadata.profiling.server.stats.completeness");
        assertEquals(1L, city.getResult("Null"));
        assertEquals(1L, city.getResult("Empty String"));
        assertEquals(4L, city.getResult("Complete"));
        assertNull(results("age", "pb.metadata.profiling.server.stats.completeness").getResult("Empty String"));
    }

    @Test
    public void numericAndDateStatistics() throws Exception {
        // Max and average come back as doubles even for age, so 60.0 and 42.0 are expected, while
        // the histogram bucket 30 holds a long count of 2.
        assertEquals(60.0, results("age", "pb.metadata.profiling.server.stats.max").getResult("pb.metadata.profiling.server.stats.max"));
        assertEquals(42.0, results("age", "pb.metadata.profiling.server.stats.avg").getResult("pb.metadata.profiling.server.stats.avg"));
        assertEquals(2L, results("age", "pb.metadata.profiling.server.stats.histogram").getResult("30"));
        AggregationResults joinedMin = results("joined", "pb.metadata.profiling.server.stats.min");
        assertEquals(Date.class.getName(), joinedMin.getType());
        // The date minimum is a double of epoch milliseconds; parsing the expected date with the
        // zone UTC keeps it the same on any machine's time zone.
        assertEquals((double) new SimpleDateFormat("yyyy-MM-dd zzz").parse("2020-01-01 UTC").getTime(),
                joinedMin.getResult("pb.metadata.profiling.server.stats.min"));
        assertEquals(Date.class.getName(), results("joined", "pb.metadata.profiling.server.stats.datehistogram").getType());
    }

    @Test
    public void frequencyOnlyWhenValuesRepeat() {
        // Paris occurs twice in city, name has no frequency statistic at all, and all six names
        // count as unique.
        assertEquals(2L, results("city", "pb.metadata.profiling.server.stats.frequency").getResult("Paris"));
        assertNull(column(statistics, "name", "pb.metadata.profiling.server.stats.frequency"));
        assertEquals(6L, results("name", "pb.metadata.profiling.server.stats.unique").getResult("Uniques"));
    }

    @Test
    public void ruleAndVirtualFieldStatistics() {
        // Longest is the rule aggregator on column name: its ID is TestRule_MaxLength, it reads
        // the rule's Length store field, and its max is 3.0.
        ColumnStatisticsEntity longest = column(statistics, "name", "Longest");
        assertEquals("TestRule_MaxLength", longest.getStatisticsID());
        assertEquals("R1nameTestRule_Length", longest.getProfilingStoreFieldName());
        assertEquals(3.0, longest.getAggregationResults().getResult("pb.metadata.profiling.server.stats.max"));

        VirtualColumnStatisticsEntity blanks = null;
        // Keeps the last virtual column statistic found; the assertions below then check that it
        // is Blanks.
        for (Statistics statistic : statistics) {
            if (statistic instanceof VirtualColumnStatisticsEntity) {
                blanks = (VirtualColumnStatisticsEntity) statistic;
            }
        }
        assertNotNull(blanks);
        assertEquals("Blanks", blanks.getVirtualColumnName());
        // Input fields are serialised as a JSON array in the order name, city.
        assertEquals("[\"name\",\"city\"]", blanks.getInputFieldsAsJson());
        // The rule's FieldCount option of 2 gives the labels Perfect and Worst.
        assertEquals(Arrays.asList("Perfect", "Worst"), Arrays.asList(blanks.getAggregationResults().getResults().keySet().toArray()));
        // Three rows fall under Perfect; the result keys must also be ordered Perfect, then Worst.
        assertEquals(3L, blanks.getAggregationResults().getResult("Perfect"));
    }

    @Test
    public void tableCompleteAndIncompleteRows() {
        TableStatisticsEntity completeness = null;
        // Picks the table statistic whose aggregator type is RowLevelCompleteness; if there is
        // none, completeness stays null and the assertions below throw NullPointerException.
        for (Statistics statistic : statistics) {
            if (statistic instanceof TableStatisticsEntity
                    && ((TableStatisticsEntity) statistic).getAggregatorType().equals("RowLevelCompleteness")) {
                completeness = (TableStatisticsEntity) statistic;
            }
        }
        // 2 complete plus 4 incomplete rows account for all six fixture rows.
        assertEquals(2L, completeness.getAggregationResults().getResult("Complete Rows"));
        assertEquals(4L, completeness.getAggregationResults().getResult("Incomplete Rows"));
        assertEquals("Internal Rule_RowLevelCompleteness", completeness.getStatisticsID());
    }
}
