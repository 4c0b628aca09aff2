/*
 * Builds the shared test setup: one embedded local Elasticsearch node started on first use, a
 * store client on a new index per call, runtime settings that deploy TestRule with two
 * aggregators, and six rows. profile ties these together in order. It builds the settings,
 * generates the store schema from them, creates the index from that schema's fields, then runs a
 * ProfilingWorker that feeds the rows through the rule into the index. The Profiled holder gives
 * tests the settings, schema and client, and builds preview requests against its index.
 */
package com.pb.spectrum.profiling.core;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.InputPort;
import com.pb.spectrum.productsdk.profiling.AggregatorType;
import com.pb.spectrum.productsdk.profiling.ProfilingRuleProcessingException;
import com.pb.spectrum.productsdk.profiling.deployable.ProfilingRuleMetadata;
import com.pb.spectrum.productsdk.profiling.deployable.RuleAggregator;
import com.pb.spectrum.productsdk.profiling.deployable.RuleAggregatorOptions;
import com.pb.spectrum.productsdk.profiling.rule.ProfilingRule;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.RuleContext;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.RuleOutput;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.RuleOutputMetadata;
import com.pb.spectrum.profiling.common.datastore.IndexConfiguration;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.deployable.DeployedRulesMetadata;
import com.pb.spectrum.profiling.common.deployable.ProfilingRuleFactory;
import com.pb.spectrum.profiling.common.results.PreviewRequest;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;

/**
 * One embedded Elasticsearch node for the test run, a new index for each profiled table, six rows
 * and a rule deployed the way the host deploys one.
 */
final class ProfilingFixture {
    static final String RUN_ID = "R1";
    static final String RULE = "TestRule";
    /**
     * Numbers the indexes table1, table2 and so on, so each client gets an index that no earlier
     * call has used.
     */
    private static final AtomicInteger INDEX_COUNT = new AtomicInteger();
    private static Node node;

    private ProfilingFixture() {
    }

    /**
     * Synchronized so that concurrent first calls start only one node. The index itself is not
     * created here; that is left to profile or to the caller.
     */
    static synchronized ProfilingStoreClient newStoreClient() throws Exception {
        if (node == null) {
            Files.createDirectories(Paths.get("target"));
            // A fresh temporary home under target keeps this node's data apart from earlier runs.
            String home = Files.createTempDirectory(Paths.get("target"), "profiling-store").toString();
            node = NodeBuilder.nodeBuilder().local(true)
                    .settings(Settings.builder().put("path.home", home).put("http.enabled", false)).node();
            // The node lives for the whole JVM and is closed only by this hook.
            Runtime.getRuntime().addShutdownHook(new Thread(node::close));
        }
        return new ProfilingStoreClient(node.client(), new IndexConfiguration("table" + INDEX_COUNT.incrementAndGet(), "profile"));
    }

    /**
     * @param ruleOptions the test rule's options: "fail" set to "init" or "row" makes it fail there
     */
    static ProfilingRuntimeSettings settings(Map<String, Object> ruleOptions) {
        // Insertion order keeps the columns as name, city, age, joined. Only name and city are
        // strings, so they are the fields TestRule works on.
        Map<String, String> schema = new LinkedHashMap<>();
        schema.put("name", "string");
        schema.put("city", "string");
        schema.put("age", "integer");
        schema.put("joined", "date");
        DeployedRulesMetadata rule = new DeployedRulesMetadata();
        rule.setProfilingRuleFactory(new ProfilingRuleFactory(TestRule.class));
        // Deploys two aggregators: Max over each string field's Length output, with id MaxLength,
        // and FrequencyBreakDown over the virtual BlankCount, with FieldCount 2. Upper has an
        // output type but no aggregator.
        rule.setProfilingRuleMetadata(new ProfilingRuleMetadata(
                new RuleAggregator("Length", AggregatorType.Max, "MaxLength", "Longest", "Longest value"),
                new RuleAggregator("BlankCount", AggregatorType.FrequencyBreakDown, "BlankBreakDown", "Blank fields",
                        "Rows by blank string fields", new RuleAggregatorOptions("FieldCount", 2))));
        Map<String, String> outputTypes = new HashMap<>();
        outputTypes.put("Length", "integer");
        outputTypes.put("Upper", "string");
        outputTypes.put("BlankCount", "integer");
        rule.setRuleOpFieldToTypeMap(outputTypes);
        ProfilingRuntimeSettings settings = new ProfilingRuntimeSettings();
        settings.setProfileTableRunID(RUN_ID);
        settings.setDataMapSchema(schema);
        settings.setRulesMetadataMap(Collections.singletonMap(RULE, rule));
        // With no options, the rule options map is left null rather than holding an entry for the
        // rule.
        settings.setRuleOptions(ruleOptions == null ? null : Collections.singletonMap(RULE, ruleOptions));
        return settings;
    }

    /**
     * Rows whose null or blank counts are 0, 0, 1, 2, 1 and 1.
     */
    static List<DataMap> rows() {
        List<DataMap> rows = new ArrayList<>();
        rows.add(row("Ann", "Paris", 30, "2020-01-01"));
        rows.add(row("Bob", "Paris", 40, "2020-01-02"));
        rows.add(row("Cid", "", 50, "2020-01-03"));
        rows.add(row("Dan", null, null, "2020-01-04"));
        rows.add(row("Eve", "Rome", 30, null));
        rows.add(row("", "Oslo", 60, "2020-01-06"));
        return rows;
    }

    /**
     * Age is boxed so that a row can hold a null age, as Dan's does.
     */
    private static DataMap row(String name, String city, Integer age, String joined) {
        DataMap row = new DataMap();
        row.put("name", name);
        row.put("city", city);
        row.put("age", age);
        row.put("joined", joined);
        return row;
    }

    static InputPort input(List<DataMap> rows) {
        Iterator<DataMap> iterator = rows.iterator();
        // Returns null once the rows run out, which marks the end of input. The iterator is
        // shared, so a port can be read through only once.
        return () -> iterator.hasNext() ? iterator.next() : null;
    }

    /**
     * Generates the schema, creates its index and profiles the rows into it, as the host does.
     */
    static Profiled profile() throws Exception {
        Profiled profiled = new Profiled();
        profiled.settings = settings(null);
        // The schema must exist before the index, because the index is created from its field
        // list.
        profiled.schema = new ProfilingStoreSchemaGeneratorImpl().generateSchema(profiled.settings);
        profiled.client = newStoreClient();
        profiled.client.createIndex(profiled.schema.getProfilingStoreFieldList());
        // Runs the worker on this thread through call and drops each output row, so profiling has
        // finished when profile returns.
        new ProfilingWorker(profiled.settings, profiled.schema, input(rows()), row -> { }, profiled.client).call();
        return profiled;
    }

    static final class Profiled {
        ProfilingRuntimeSettings settings;
        ProfilingStoreSchema schema;
        ProfilingStoreClient client;

        PreviewRequest previewRequest(String fieldName, String aggregatorType, String value) {
            PreviewRequest request = new PreviewRequest();
            request.setIndexConfiguration(client.getIndexConfiguration());
            request.setFieldName(fieldName);
            request.setAggregatorType(aggregatorType);
            request.setValue(value);
            request.setFrom(0);
            // Uses a window of records 0 to 10 by default; tests override it with setFrom and
            // setTo.
            request.setTo(10);
            // The original entity count is read from the index, so it is 6 for a profiled table
            // and 12 for the sharded one.
            request.setOriginalEntityCount(client.getIndexedDocumentCount());
            request.setRequiredFields(Arrays.asList("name", "city", "age", "joined"));
            return request;
        }
    }

    /**
     * For each string field, Length (with an aggregator) and Upper (without one); for the virtual
     * field Blanks over the string fields, BlankCount.
     */
    public static class TestRule implements ProfilingRule {
        private final List<String> stringFields = new ArrayList<>();
        /**
         * Set by init from the rule options and read by processValue, so init must run before any
         * row.
         */
        private Object fail;

        @Override
        public RuleOutputMetadata init(RuleContext ruleContext) throws ProfilingRuleProcessingException {
            fail = ruleContext.getOptions() == null ? null : ruleContext.getOptions().get("fail");
            if ("init".equals(fail)) {
                throw new ProfilingRuleProcessingException("init failed");
            }
            Map<String, List<String>> outputs = new LinkedHashMap<>();
            // Each string field gets Length and Upper outputs and is remembered for the virtual
            // Blanks field. With this fixture those fields are name and city.
            for (Map.Entry<String, String> field : ruleContext.getInputFieldsSchema().entrySet()) {
                if (field.getValue().equals("string")) {
                    stringFields.add(field.getKey());
                    outputs.put(field.getKey(), Arrays.asList("Length", "Upper"));
                }
            }
            RuleOutputMetadata.VirtualRuleFieldInfo blanks = new RuleOutputMetadata.VirtualRuleFieldInfo();
            blanks.setInputSchemaFieldNames(stringFields);
            blanks.setRuleOutputFieldNames(Collections.singletonList("BlankCount"));
            RuleOutputMetadata metadata = new RuleOutputMetadata();
            metadata.setInputFieldToRuleOutputFieldMap(outputs);
            metadata.setVirtualRuleFieldInfoMap(Collections.singletonMap("Blanks", blanks));
            return metadata;
        }

        @Override
        public RuleOutput processValue(DataMap dataMap) throws ProfilingRuleProcessingException {
            if ("row".equals(fail)) {
                // The cause is kept on the exception, so callers see both the rule's message and
                // the underlying error.
                throw new ProfilingRuleProcessingException("row failed", new IllegalStateException("bad row"));
            }
            Map<String, Map<String, Object>> output = new HashMap<>();
            int blanks = 0;
            for (String field : stringFields) {
                String value = (String) dataMap.get(field);
                // Counts only null or empty string fields. Dan's row therefore gives 1 here,
                // although its table-level null count is 2 because age is also null.
                blanks += value == null || value.isEmpty() ? 1 : 0;
                // A null value gives a null Length, while the nameless row's empty name gives 0.
                output.put(field, Collections.singletonMap("Length", value == null ? null : value.length()));
            }
            // The virtual field's output is keyed by its name Blanks, next to the per-field
            // outputs keyed by column name.
            output.put("Blanks", Collections.singletonMap("BlankCount", blanks));
            RuleOutput ruleOutput = new RuleOutput();
            ruleOutput.setOutput(output);
            return ruleOutput;
        }
    }
}
