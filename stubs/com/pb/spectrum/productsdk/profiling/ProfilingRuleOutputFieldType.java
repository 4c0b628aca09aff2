package com.pb.spectrum.productsdk.profiling;

/**
 * Stand-in for the host's rule SDK: the types of a rule's output fields. The profiling core names
 * the type but uses none of its values.
 */
public enum ProfilingRuleOutputFieldType {
}
