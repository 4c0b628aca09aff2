/*
 * Runs ProfilingWorker.call over the fixture rows against a store index created from the schema.
 * Each test builds settings and a schema, then hands the worker an input, a callback that receives
 * each row passed on, and a store client. The tests check the count call returns, the rows the
 * callback receives and the documents stored in the index. They also check that stopping the
 * worker from the callback ends the run, that a rule failing on a row ends it with
 * ProfilingException carrying the rule's cause, and that a null store client makes it fail.
 */
package com.pb.spectrum.profiling.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.elasticsearch.index.query.QueryBuilders;
import org.junit.Test;

public class ProfilingWorkerTest {

    /**
     * The callback in the stop test calls stopProfiling on the very worker it is passed to, so the
     * worker is kept in a field; a local variable cannot be used inside its own initializer.
     */
    private ProfilingWorker worker;

    /**
     * Each test gets a new store client from the fixture, with the index created from the schema's
     * field list before any row is indexed.
     */
    private ProfilingStoreClient indexFor(ProfilingStoreSchema schema) throws Exception {
        ProfilingStoreClient client = ProfilingFixture.newStoreClient();
        client.createIndex(schema.getProfilingStoreFieldList());
        return client;
    }

    @Test
    public void callIndexesEveryRowWithRuleOutputsAndNullCountThenPassesItOn() throws Exception {
        ProfilingRuntimeSettings settings = ProfilingFixture.settings(null);
        ProfilingStoreSchema schema = new ProfilingStoreSchemaGeneratorImpl().generateSchema(settings);
        ProfilingStoreClient client = indexFor(schema);
        List<Object> passedOn = new ArrayList<>();

        // call returns the number of rows indexed, and passedOn::add receives each row the worker
        // passes on.
        long indexed = new ProfilingWorker(settings, schema, ProfilingFixture.input(ProfilingFixture.rows()), passedOn::add, client).call();

        // All six fixture rows are indexed, and the rows passed on equal the input rows in the
        // same order.
        assertEquals(6, indexed);
        assertEquals(ProfilingFixture.rows(), passedOn);
        // Finds the stored document whose name is Dan with a term query and reads its source map.
        Map<String, Object> dan = client.getTransportClient().prepareSearch(client.getIndexName())
                .setQuery(QueryBuilders.termQuery("name", "Dan")).get().getHits().getAt(0).getSource();
        // The document holds the rule output, the virtual field's value and the row-level field
        // under their index field names, next to the input fields such as city.
        assertEquals(3, dan.get("R1nameTestRule_Length"));
        assertEquals(1, dan.get("R1BlanksTestRule_BlankCount"));
        assertEquals(2, dan.get("R1TableLevelStatsFieldInternalRule_Completeness"));
        assertTrue(dan.containsKey("city"));
    }

    @Test
    public void stoppedWorkerIndexesAndPassesOnNothingMore() throws Exception {
        ProfilingRuntimeSettings settings = ProfilingFixture.settings(null);
        ProfilingStoreSchema schema = new ProfilingStoreSchemaGeneratorImpl().generateSchema(settings);
        List<Object> passedOn = new ArrayList<>();
        // The callback stops the worker after the first row it passes on, so call returns 1 and no
        // second row reaches the list.
        worker = new ProfilingWorker(settings, schema, ProfilingFixture.input(ProfilingFixture.rows()), row -> {
            passedOn.add(row);
            worker.stopProfiling();
        }, indexFor(schema));

        assertEquals(1L, (long) worker.call());
        assertEquals(1, passedOn.size());
    }

    @Test
    public void ruleFailingOnARowEndsTheWorkerWithItsCause() throws Exception {
        ProfilingRuntimeSettings settings = ProfilingFixture.settings(Collections.singletonMap("fail", "row"));
        ProfilingStoreSchema schema = new ProfilingStoreSchemaGeneratorImpl().generateSchema(settings);
        // With the option fail set to row, the rule fails while processing a row, and the worker
        // must throw ProfilingException whose cause carries the rule's message, bad row.
        try {
            new ProfilingWorker(settings, schema, ProfilingFixture.input(ProfilingFixture.rows()), row -> { }, indexFor(schema)).call();
            fail("the rule's failure must end the worker");
        } catch (ProfilingException e) {
            assertEquals("bad row", e.getCause().getMessage());
        }
    }

    /**
     * A null store client must end call with ProfilingException; a NullPointerException would fail
     * this test.
     */
    @Test(expected = ProfilingException.class)
    public void workerWithoutStoreClientFails() throws Exception {
        ProfilingRuntimeSettings settings = ProfilingFixture.settings(null);
        ProfilingStoreSchema schema = new ProfilingStoreSchemaGeneratorImpl().generateSchema(settings);
        new ProfilingWorker(settings, schema, ProfilingFixture.input(ProfilingFixture.rows()), row -> { }, null).call();
    }
}
