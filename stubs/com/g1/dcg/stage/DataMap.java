package com.g1.dcg.stage;

import java.util.LinkedHashMap;

/**
 * Stand-in for the host server's stage API: one row of data, field name to value, in the order the
 * fields were put.
 */
public class DataMap extends LinkedHashMap<String, Object> {
}
