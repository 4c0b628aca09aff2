/*
 * Reads a CSV file into data maps, profiles them with LengthRule on an embedded Elasticsearch
 * node, and prints what each stage yields. One LinkedHashMap built from the header holds the
 * schema, and its order is shared by the run settings, the row conversion and the preview's field
 * list. The settings must be complete before the store schema is generated, and the index must be
 * created from that schema before the worker indexes rows. Statistics are then computed from the
 * store, the column ones persisted and read back, and the rows whose first string column is null
 * previewed; once the node is up, it is closed and its folder deleted even if a step fails.
 */
package com.pb.spectrum.profiling.example;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.profiling.common.datastore.IndexConfiguration;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.deployable.DeployedRulesMetadata;
import com.pb.spectrum.profiling.common.deployable.ProfilingRuleFactory;
import com.pb.spectrum.profiling.common.results.PreviewRequest;
import com.pb.spectrum.profiling.common.results.PreviewResults;
import com.pb.spectrum.profiling.common.stats.Statistics;
import com.pb.spectrum.profiling.core.ProfilingRuntimeSettings;
import com.pb.spectrum.profiling.core.ProfilingStoreSchema;
import com.pb.spectrum.profiling.core.ProfilingStoreSchemaGeneratorImpl;
import com.pb.spectrum.profiling.core.ProfilingWorker;
import com.pb.spectrum.profiling.core.StatisticsGenerator;
import com.pb.spectrum.profiling.core.results.ColumnResultsGenerator;
import com.pb.spectrum.profiling.core.stats.persistence.column.ColumnStatisticsEntity;
import com.pb.spectrum.profiling.core.stats.persistence.column.ColumnStatisticsPersistentManagerImpl;
import com.pb.spectrum.profiling.core.stats.persistence.column.virtual.VirtualColumnStatisticsEntity;
import com.pb.spectrum.profiling.core.stats.persistence.table.TableStatisticsEntity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;

/**
 * Does the host's part, and no more: profiles a CSV file end to end through the library, on an
 * embedded Elasticsearch node. The header cells are name:type, with the data map's type names
 * (string, integer, long, float, double, boolean, date as yyyy-MM-dd); cells hold no commas. An
 * empty cell is "" in a string column and null elsewhere; the cells past a short row's end are null.
 */
public class CsvProfilingExample {
    /**
     * Also names the index once lowercased, as run1, since Elasticsearch index names must be
     * lowercase.
     */
    private static final String RUN_ID = "Run1";

    public static void main(String[] args) throws Exception {
        // Exits with status 2 unless exactly one argument is given.
        if (args.length != 1) {
            System.err.println("usage: CsvProfilingExample FILE.csv");
            System.exit(2);
        }
        List<String> lines = Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8);
        Map<String, String> schema = new LinkedHashMap<>();
        // The first line is the header, so an empty file makes get(0) throw. The -1 limit keeps
        // trailing empty cells, and a cell without a colon, such as an empty one, makes
        // nameAndType[1] throw.
        for (String cell : lines.get(0).split(",", -1)) {
            String[] nameAndType = cell.trim().split(":");
            // A repeated column name replaces the earlier type but keeps the first position, so
            // the schema then has fewer entries than the header has cells, and row cells are
            // matched by position to the shorter list.
            schema.put(nameAndType[0], nameAndType[1]);
        }
        List<DataMap> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            // Lines that are empty or only whitespace are skipped rather than read as all-null
            // rows.
            if (!line.trim().isEmpty()) {
                // The -1 limit keeps trailing empty cells, so the line Ann, gives two cells, not
                // one.
                rows.add(toDataMap(schema, line.split(",", -1)));
            }
        }

        // 1. The profiling store: an embedded local node, its data in a temporary folder.
        Path home = Files.createTempDirectory("profiling-store");
        // A local node with HTTP off, whose path.home is the temporary folder, so its data lives
        // there.
        Node node = NodeBuilder.nodeBuilder().local(true)
                .settings(Settings.builder().put("path.home", home.toString()).put("http.enabled", false)).node();
        try {
            // Documents go to the index run1 under the type profile.
            ProfilingStoreClient storeClient = new ProfilingStoreClient(node.client(),
                    new IndexConfiguration(RUN_ID.toLowerCase(), "profile"));

            // 3. Run settings with the deployed rule, the store schema, and the index.
            DeployedRulesMetadata rule = new DeployedRulesMetadata();
            // The factory makes each rule instance through LengthRule's no-argument constructor.
            rule.setProfilingRuleFactory(new ProfilingRuleFactory(LengthRule.class));
            rule.setProfilingRuleMetadata(LengthRule.METADATA);
            rule.setRuleOpFieldToTypeMap(LengthRule.OUTPUT_TYPES);
            Map<String, DeployedRulesMetadata> rules = new LinkedHashMap<>();
            // The rule is registered under its NAME.
            rules.put(LengthRule.NAME, rule);
            ProfilingRuntimeSettings settings = new ProfilingRuntimeSettings();
            settings.setProfileTableRunID(RUN_ID);
            settings.setDataMapSchema(schema);
            settings.setRulesMetadataMap(rules);
            // Generated from the settings, so the run ID, schema and rules must all be set before
            // this call.
            ProfilingStoreSchema storeSchema = new ProfilingStoreSchemaGeneratorImpl().generateSchema(settings);
            // The index and its field mapping must exist before the worker indexes any row.
            storeClient.createIndex(storeSchema.getProfilingStoreFieldList());
            System.out.println("Store fields: " + storeSchema.getProfilingStoreFieldList().size());

            // 4. Profile the rows.
            Iterator<DataMap> input = rows.iterator();
            // An AtomicLong because the lambda cannot assign a local; it counts the data maps
            // handed to the consumer.
            AtomicLong passedOn = new AtomicLong();
            // The supplier yields the next row, then null once the rows run out. The call returns
            // the indexed count used later as the preview's range.
            long indexed = new ProfilingWorker(settings, storeSchema, () -> input.hasNext() ? input.next() : null,
                    dataMap -> passedOn.incrementAndGet(), storeClient).call();
            System.out.println("Indexed: " + indexed + ", passed on: " + passedOn.get());

            // 5. The run's statistics.
            List<Statistics> statistics = new StatisticsGenerator(storeClient, storeSchema, settings).createStats();
            // Column statistics are kept aside for step 6.
            List<ColumnStatisticsEntity> columnStatistics = new ArrayList<>();
            for (Statistics statistic : statistics) {
                if (statistic instanceof ColumnStatisticsEntity) {
                    ColumnStatisticsEntity entity = (ColumnStatisticsEntity) statistic;
                    columnStatistics.add(entity);
                    print("column", entity.getColumnName(), entity.getStatisticsName(), entity.getStatisticsAsJSON());
                } else if (statistic instanceof VirtualColumnStatisticsEntity) {
                    VirtualColumnStatisticsEntity entity = (VirtualColumnStatisticsEntity) statistic;
                    print("virtual column", entity.getVirtualColumnName(), entity.getStatisticsName(), entity.getStatisticsAsJSON());
                } else {
                    // Any Statistics that is neither a column nor a virtual column entity is cast
                    // here, so another kind would throw ClassCastException.
                    TableStatisticsEntity entity = (TableStatisticsEntity) statistic;
                    print("table field", entity.getProfilingStoreFieldName(), entity.getStatisticsName(), entity.getStatisticsAsJSON());
                }
            }

            // 6. Store the column statistics and fetch them back.
            ColumnStatisticsPersistentManagerImpl persistence = new ColumnStatisticsPersistentManagerImpl();
            persistence.setEntityManager(new EntityManager());
            persistence.initialize();
            for (ColumnStatisticsEntity entity : columnStatistics) {
                persistence.persistStatistics(entity);
            }
            System.out.println("Column statistics stored and fetched back: " + persistence.fetchStatistics(RUN_ID).size());
            // get(0) throws when the run produced no column statistics.
            ColumnStatisticsEntity first = columnStatistics.get(0);
            ColumnStatisticsEntity fetched = persistence.fetchStatistics(RUN_ID, first.getColumnName(), first.getStatisticsID());
            System.out.println("Fetched " + fetched.getStatisticsID() + " of " + fetched.getColumnName() + ": "
                    + fetched.getAggregationResults().getResults());

            // 7. The records whose first string column is null.
            String firstStringColumn = null;
            // The map keeps header order, and the null check keeps the first match, so a later
            // string column never replaces it.
            for (Map.Entry<String, String> field : schema.entrySet()) {
                if (firstStringColumn == null && field.getValue().equals("string")) {
                    firstStringColumn = field.getKey();
                }
            }
            if (firstStringColumn != null) {
                PreviewRequest request = new PreviewRequest();
                request.setIndexConfiguration(storeClient.getIndexConfiguration());
                request.setFieldName(firstStringColumn);
                // Asks the Completeness aggregator's preview for the Null value of that column.
                request.setValue("Null");
                request.setFrom(0);
                // From 0 to the indexed count spans every profiled record; for example, 5 indexed
                // rows give 0 to 5.
                request.setTo((int) indexed);
                request.setOriginalEntityCount(indexed);
                // Each previewed record comes back with every header column.
                request.setRequiredFields(new ArrayList<>(schema.keySet()));
                request.setAggregatorType("Completeness");
                PreviewResults preview = new ColumnResultsGenerator().getPreview(storeClient, request);
                System.out.println("Records whose " + firstStringColumn + " is Null: " + preview.getResults());
            }
        } finally {
            // The node is closed before its data folder is deleted.
            node.close();
            deleteRecursively(home.toFile());
        }
    }

    /**
     * Converts one row's cells into a data map, matching cells to schema fields by position in
     * header order.
     */
    private static DataMap toDataMap(Map<String, String> schema, String[] cells) throws Exception {
        // A new formatter per call, set to UTC, so a date cell parses to midnight UTC whatever the
        // default zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        DataMap dataMap = new DataMap();
        int i = 0;
        for (Map.Entry<String, String> field : schema.entrySet()) {
            // A short row gives null for the missing cells; cells past the schema's end are
            // ignored.
            String cell = i < cells.length ? cells[i].trim() : null;
            i++;
            Object value;
            // Example with name:string and age:integer: the row Ann, gives name Ann and age null,
            // and the row , gives name as the empty string.
            if (cell == null || field.getValue().equals("string")) {
                value = cell;
            } else if (cell.isEmpty()) {
                value = null;
            } else {
                switch (field.getValue()) {
                    // Malformed numbers throw NumberFormatException, which propagates out of main.
                    case "integer": value = Integer.valueOf(cell); break;
                    case "long": value = Long.valueOf(cell); break;
                    case "float": value = Float.valueOf(cell); break;
                    case "double": value = Double.valueOf(cell); break;
                    // Boolean.valueOf gives true only for true in any letter case; any other text
                    // is false, not an error.
                    case "boolean": value = Boolean.valueOf(cell); break;
                    case "date": value = dateFormat.parse(cell); break;
                    // Reached only with a non-empty cell, so a column of an unsupported type whose
                    // cell is empty or missing yields null without error.
                    default: throw new IllegalArgumentException("Unsupported column type in " + Arrays.toString(cells) + ": " + field.getValue());
                }
            }
            dataMap.put(field.getKey(), value);
        }
        return dataMap;
    }

    private static void print(String kind, String name, String statistic, String json) {
        // For example, kind column, name Name and statistic MaxLength print as MaxLength [column
        // Name] followed by the JSON.
        System.out.println(statistic + " [" + kind + " " + name + "] " + json);
    }

    private static void deleteRecursively(File file) {
        // listFiles returns null for a plain file or on an I/O error, which ends the recursion.
        // The result of delete is ignored, so a failed delete goes unreported.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
