package com.pb.spectrum.profiling.common.stats;

/**
 * One statistic of a profiling run: a column, virtual column or table statistic.
 */
public interface Statistics {
}
