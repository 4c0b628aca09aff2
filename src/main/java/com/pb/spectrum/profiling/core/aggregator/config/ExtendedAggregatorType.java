/*
 * Lists two extended aggregator kinds, each paired with a display text that getValue returns.
 */
package com.pb.spectrum.profiling.core.aggregator.config;

public enum ExtendedAggregatorType {

	// List of extended aggregator types
    RowLevelCompleteness("Completeness"),
    RowLevelNullCountFrequency("Null Count Frequency");

	private String value;
	
    ExtendedAggregatorType(String text){
		value = text;
	}

	public String getValue() {
		return value;
	}
}
