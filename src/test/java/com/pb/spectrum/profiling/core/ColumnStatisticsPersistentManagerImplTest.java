/*
 * Persists the column statistics that StatisticsGenerator derives from the profiled fixture rows,
 * then reads them back by run, by run and column, and by run, column and statistics id. The setup
 * skips every other statistic kind and counts what it stores, overall and for city. The fetch
 * checks then compare against those counts rather than fixed numbers.
 */
package com.pb.spectrum.profiling.core;

import static org.junit.Assert.assertEquals;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.stats.Statistics;
import com.pb.spectrum.profiling.core.stats.persistence.column.ColumnStatisticsEntity;
import com.pb.spectrum.profiling.core.stats.persistence.column.ColumnStatisticsPersistentManagerImpl;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class ColumnStatisticsPersistentManagerImplTest {
    private static List<Statistics> statistics;
    private static ColumnStatisticsPersistentManagerImpl manager;
    private static int columnStatistics;
    private static int cityStatistics;

    @BeforeClass
    public static void persistColumnStatistics() throws Exception {
        ProfilingFixture.Profiled profiled = ProfilingFixture.profile();
        statistics = new StatisticsGenerator(profiled.client, profiled.schema, profiled.settings).createStats();
        manager = new ColumnStatisticsPersistentManagerImpl();
        manager.setEntityManager(new EntityManager());
        manager.initialize();
        for (Statistics statistic : statistics) {
            if (statistic instanceof ColumnStatisticsEntity) {
                manager.persistStatistics((ColumnStatisticsEntity) statistic);
                columnStatistics++;
                cityStatistics += ((ColumnStatisticsEntity) statistic).getColumnName().equals("city") ? 1 : 0;
            }
        }
    }

    @Test
    public void fetchByRunByColumnAndByStatisticsId() throws Exception {
        assertEquals(columnStatistics, manager.fetchStatistics("R1").size());
        // Nothing was persisted under run R2, so the fetch yields an empty list, not an error.
        assertEquals(0, manager.fetchStatistics("R2").size());
        List<ColumnStatisticsEntity> city = manager.fetchStatistics("R1", "city");
        assertEquals(cityStatistics, city.size());
        // City has 4 complete values: Paris, Paris, Rome and Oslo. The blank and the null are not
        // complete.
        assertEquals(4L, ((Number) city.get(0).getAggregationResults().getResult("Complete")).longValue());

        ColumnStatisticsEntity stored = StatisticsGeneratorTest.column(statistics, "name", "Longest");
        // The id joins the rule name and the aggregator id deployed in the fixture, TestRule and
        // MaxLength.
        ColumnStatisticsEntity fetched = manager.fetchStatistics("R1", "name", "TestRule_MaxLength");
        assertEquals(stored.getTransactionId(), fetched.getTransactionId());
        // The longest name is 3 characters, so the max is 3.0. The type check shows that the
        // results keep their type through the stored form.
        assertEquals(3.0, fetched.getAggregationResults().getResult("pb.metadata.profiling.server.stats.max"));
        assertEquals(stored.getAggregationResults().getType(), fetched.getAggregationResults().getType());
    }

    @Test(expected = ProfilingException.class)
    public void statisticNotStoredFails() throws Exception {
        // MinLength is not deployed in the fixture, so no such statistic exists, and the
        // single-statistic fetch throws instead of returning null.
        manager.fetchStatistics("R1", "name", "TestRule_MinLength");
    }
}
