package com.pb.spectrum.profiling.common.datastore.elastic;

/**
 * Maps the data map's type names to the profiling store's field types.
 */
public final class ESDataType {

    private ESDataType() {
    }

    /**
     * @param dataMapType a data map type name, such as string, integer or date
     * @return the store's type for it
     * @throws IllegalArgumentException for a type the store has no field type for
     */
    public static String getESType(String dataMapType) {
        switch (dataMapType) {
            case "string":
            case "integer":
            case "long":
            case "float":
            case "double":
            case "boolean":
                return dataMapType;
            case "bigdecimal":
                return "double";
            case "date":
            case "datetime":
            case "time":
                return "date";
            default:
                throw new IllegalArgumentException(dataMapType + " has no profiling store type");
        }
    }
}
