/*
 * Checks that generateSchema turns the fixture settings into a store schema. The checks cover the
 * rule's per-column store field names such as R1nameTestRule_Length, the types of the store
 * fields, a virtual field built from name and city, a table-level completeness field and the map
 * of rule instances. A second test checks that a rule whose init fails makes generateSchema throw
 * ProfilingException.
 */
package com.pb.spectrum.profiling.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.elastic.ESFieldSchema;
import com.pb.spectrum.profiling.core.metadata.field.FieldRuntimeMetadata;
import com.pb.spectrum.profiling.core.metadata.field.VirtualFieldRuntimeMetadata;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ProfilingStoreSchemaGeneratorImplTest {

    @Test
    public void generateSchemaNamesRuleOutputsVirtualFieldAndRowLevelField() throws Exception {
        ProfilingStoreSchema schema = new ProfilingStoreSchemaGeneratorImpl().generateSchema(ProfilingFixture.settings(null));

        // Only Length has an aggregator, so Upper gets no store field.
        assertEquals(Collections.singletonMap("Length", "R1nameTestRule_Length"), schema.getRuleESFieldNames().get("name").get("TestRule"));
        // Maps each index field name to its type so each expected field can be checked by name; if
        // two fields shared a name, only the last type would be kept.
        Map<String, String> fieldTypes = new HashMap<>();
        for (ESFieldSchema field : schema.getProfilingStoreFieldList()) {
            fieldTypes.put(field.getIndexFieldName(), field.getType());
        }
        assertEquals("integer", fieldTypes.get("R1cityTestRule_Length"));
        assertEquals("date", fieldTypes.get("joined"));
        assertFalse(fieldTypes.containsKey("R1nameTestRule_Upper"));
        assertEquals(1, schema.getProfilingStoreFieldMetadata().get("name").getFieldAggregatorMetadataList().size());

        // Blanks comes from the virtual field metadata map, not from a column, and its input
        // fields must come back in the order name, city.
        FieldRuntimeMetadata blanks = schema.getProfilingStoreVirtualFieldMetadata().get("Blanks");
        assertTrue(blanks.isVirtual());
        assertEquals(Arrays.asList("name", "city"), ((VirtualFieldRuntimeMetadata) blanks).getInputFields());
        assertEquals("R1BlanksTestRule_BlankCount", blanks.getEsFieldSchema().getIndexFieldName());

        assertEquals("R1TableLevelStatsFieldInternalRule_Completeness",
                schema.getTableLevelProfilingStoreFields().get("TableLevelNullField").getIndexFieldName());
        assertTrue(schema.getProfilingRuleMap().get("TestRule") instanceof ProfilingFixture.TestRule);
    }

    /**
     * Settings with the option fail set to init must make generateSchema throw ProfilingException;
     * any other exception type fails the test.
     */
    @Test(expected = ProfilingException.class)
    public void ruleWhoseInitFailsStopsTheSchema() throws Exception {
        new ProfilingStoreSchemaGeneratorImpl().generateSchema(ProfilingFixture.settings(Collections.singletonMap("fail", "init")));
    }
}
