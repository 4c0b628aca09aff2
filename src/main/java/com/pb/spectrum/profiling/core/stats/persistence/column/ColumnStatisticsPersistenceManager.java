/*
 * Declares how column statistics are saved and looked up by run ID, optionally narrowed by column
 * name and then by statistics ID.
 */
package com.pb.spectrum.profiling.core.stats.persistence.column;

import com.pb.spectrum.profiling.common.ProfilingException;

import java.util.List;

public interface ColumnStatisticsPersistenceManager {
    void persistStatistics(ColumnStatisticsEntity columnStatisticsEntity);

    List<ColumnStatisticsEntity> fetchStatistics(String profileRunId) throws ProfilingException;

    List<ColumnStatisticsEntity> fetchStatistics(String profileRunId, String columnName)
            throws ProfilingException;

    /**
     * The implementation throws when there is not exactly one match.
     */
    ColumnStatisticsEntity fetchStatistics(String profileRunId, String columnName, String statsId)
            throws ProfilingException;
}
