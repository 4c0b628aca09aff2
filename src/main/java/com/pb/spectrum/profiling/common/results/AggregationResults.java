package com.pb.spectrum.profiling.common.results;

import com.pb.spectrum.profiling.common.ProfilingException;

import java.util.Map;

/**
 * The results of one aggregation: named values, the number of records they were taken over, the
 * options the aggregation ran with, and the type of its values.
 */
public interface AggregationResults {

    long getTotalRecordCount();

    void setTotalRecordCount(long totalRecordCount);

    /**
     * @throws ProfilingException for a null name
     */
    void addResult(String name, Object value) throws ProfilingException;

    Object getResult(String name);

    /**
     * @return the results by name, in the order they were added
     */
    Map<String, Object> getResults();

    void addOption(String name, Object value);

    void addOptions(Map<String, Object> options);

    Map<String, Object> getOptions();

    /**
     * @return the type given to setType, else the class name of the first value added, else null
     *         when there are no values
     */
    String getType();

    void setType(String type);
}
