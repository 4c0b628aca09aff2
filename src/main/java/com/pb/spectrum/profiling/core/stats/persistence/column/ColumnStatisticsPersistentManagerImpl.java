/*
 * Stores column statistics through the entity manager and reads them back by run, column and
 * statistics ID. Setup needs setEntityManager followed by initialize, which registers the entity
 * class. Saving writes the entity as given, while every fetch runs an equality query built with
 * the statement builder and then parses each entity's stored JSON back into an
 * AggregationResultsImpl, so callers receive entities with both the JSON and the object form
 * filled.
 */
package com.pb.spectrum.profiling.core.stats.persistence.column;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.ResultSet;
import com.pb.spectrum.api.persistence.query.Clause;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;

import java.io.IOException;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

public class ColumnStatisticsPersistentManagerImpl implements ColumnStatisticsPersistenceManager {
    private EntityManager entityManager;

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    /**
     * Uses the injected manager, so setEntityManager has to be called before this, or it fails
     * with NullPointerException.
     */
    public void initialize() {
        entityManager.registerEntity(ColumnStatisticsEntity.class);
    }

    /**
     * Rollback is declared for any Exception, checked ones included, not just runtime exceptions.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void persistStatistics(ColumnStatisticsEntity profileStatisticsEntity) {
        entityManager.persist(profileStatisticsEntity);
    }

    @Override
    public List<ColumnStatisticsEntity> fetchStatistics(String profileRunId) throws ProfilingException {
        // The where clause names the entity's Java field, not its stored property name
        // ProfileTableRunId.
        Select findProfileStats = (Select) entityManager.createStatementBuilder()
                .select(ColumnStatisticsEntity.class)
                .where(StatementBuilder.eq("profileTableRunId", profileRunId));

        Query<ColumnStatisticsEntity> query = entityManager.createQuery(findProfileStats);
        ResultSet<ColumnStatisticsEntity> results = query.execute();

        return buildAggregationResults(results.asList());
    }

    @Override
    public List<ColumnStatisticsEntity> fetchStatistics(String profileRunId, String columnName)
            throws ProfilingException {

        // Both the run ID and the column name must match.
        Select findProfileStats = (Select) entityManager.createStatementBuilder()
                .select(ColumnStatisticsEntity.class)
                .where(StatementBuilder.and(new Clause[]{
                        StatementBuilder.eq("profileTableRunId", profileRunId),
                        StatementBuilder.eq("columnName", columnName)}));

        Query<ColumnStatisticsEntity> query = entityManager.createQuery(findProfileStats);
        ResultSet<ColumnStatisticsEntity> results = query.execute();
        return buildAggregationResults(results.asList());
    }

    /**
     * Fills each entity in place and returns the same list; one unparsable JSON string aborts the
     * whole fetch with ProfilingException.
     */
    private List<ColumnStatisticsEntity> buildAggregationResults(
            List<ColumnStatisticsEntity> columnStatisticsEntityList) throws ProfilingException {
        for (ColumnStatisticsEntity columnStatisticsEntity : columnStatisticsEntityList) {
            buildAggregation(columnStatisticsEntity);
        }
        return columnStatisticsEntityList;
    }

    private ColumnStatisticsEntity buildAggregation(ColumnStatisticsEntity columnStatisticsEntity)
            throws ProfilingException {
        ObjectMapper objectMapper = new ObjectMapper();
        // Jackson reads into the concrete AggregationResultsImpl class named by this type
        // reference.
        TypeReference<AggregationResultsImpl> typeReference = new TypeReference<AggregationResultsImpl>() {
        };
        AggregationResultsImpl aggregationResults;
        // IOException covers Jackson's parsing and mapping errors, which are rethrown as
        // ProfilingException.
        try {
            aggregationResults = objectMapper
                    .readValue(columnStatisticsEntity.getStatisticsAsJSON(), typeReference);
        } catch (IOException e) {
            throw new ProfilingException(e);
        }
        columnStatisticsEntity.setAggregationResults(aggregationResults);
        return columnStatisticsEntity;
    }

    @Override
    public ColumnStatisticsEntity fetchStatistics(String profileRunId, String columnName, String statsId)
            throws ProfilingException {
        Select findProfileStats = (Select) entityManager.createStatementBuilder()
                .select(ColumnStatisticsEntity.class)
                .where(StatementBuilder.and(new Clause[]{StatementBuilder.eq("profileTableRunId", profileRunId),
                        StatementBuilder.eq("columnName", columnName),
                        StatementBuilder.eq("statisticsID", statsId)}));

        Query<ColumnStatisticsEntity> query = entityManager.createQuery(findProfileStats);
        ResultSet<ColumnStatisticsEntity> results = query.execute();
        // Only when exactly one row matches is its aggregation rebuilt and returned.
        if (results != null) {
            List<ColumnStatisticsEntity> columnStatisticsEntityList = results.asList();
            // Zero rows and duplicates are treated alike: with two rows for the same run, column
            // and ID, the method falls through to the exception below.
            if (columnStatisticsEntityList.size() == 1) {
                ColumnStatisticsEntity columnStatisticsEntity = columnStatisticsEntityList.get(0);
                return buildAggregation(columnStatisticsEntity);
            }
        }
        // For statsId X and column Name the message reads "X statistics not available for column
        // Name".
        throw new ProfilingException(String.format("%s statistics not available for column %s", statsId, columnName));
    }
}
