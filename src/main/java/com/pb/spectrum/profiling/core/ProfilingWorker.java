/*
 * Reads rows from the input port until the input ends or stopProfiling is called. For each row it
 * builds one store document from the input values, each rule's outputs, and a count of null or
 * blank values, indexes the document, and then writes the row to the output port. Rules come
 * already initialised from the schema. Their output values are stored under the store field names
 * found through the schema's column, rule and output-field map. The result is the store client's
 * indexed document count.
 */
package com.pb.spectrum.profiling.core;

import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.OutputPort;
import com.pb.spectrum.api.security.SecuredRunnable;
import com.pb.spectrum.productsdk.profiling.ProfilingRuleProcessingException;
import com.pb.spectrum.productsdk.profiling.rule.ProfilingRule;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.RuleOutput;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.datastore.elastic.ESFieldSchema;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

@SecuredRunnable
public class ProfilingWorker implements Callable<Long> {
    //Constructor Injected Attributes
    private ProfilingRuntimeSettings profilingRuntimeSettings;
    private ProfilingStoreSchema profilingStoreSchema;
    private ProfilingStoreClient profilingStoreClient;
    private InputPort inputPort;
    private OutputPort outputPort;
    /**
     * Cleared by stopProfiling. It is checked after each read, so the row read once the flag is
     * false is neither profiled nor written.
     */
    private AtomicBoolean profileData = new AtomicBoolean(true);

    public ProfilingWorker(ProfilingRuntimeSettings profilingRuntimeSettings, ProfilingStoreSchema profilingStoreSchema, InputPort inputPort,
            OutputPort outputPort, ProfilingStoreClient profilingStoreClient) {
        this.profilingStoreSchema = profilingStoreSchema;
        this.profilingRuntimeSettings = profilingRuntimeSettings;
        this.inputPort = inputPort;
        this.outputPort = outputPort;
        this.profilingStoreClient = profilingStoreClient;
    }

    @Override
    public Long call() throws Exception {
        // Checked before any row is read, so a missing client fails the call without taking input.
        if (profilingStoreClient == null) {
            throw new ProfilingException("Profiling Store not initialized");
        }

        // One map is reused for every row and cleared at the start of each row, so values don't
        // carry over between documents.
        Map<String, Object> profilingDataStoreDataMap = new HashMap<String, Object>();
        Map<String, ProfilingRule> profilingRuleMap = profilingStoreSchema.getProfilingRuleMap();
        DataMap dataMap;

        // Monitors
        Monitor ruleMonitor = MonitorFactory.createMonitor("profilingWorker-profileDocument");
        Monitor ruleOPCreation = MonitorFactory.createMonitor("profilingWorker-ruleOPCreation");
        Monitor indexMonitor = MonitorFactory.createMonitor("profilingWorker-indexDocument");

        while ((null != (dataMap = inputPort.read())) && (profileData.get())) {

            int rowLevelNullOrBlankCount = 0;
            profilingDataStoreDataMap.clear();

            for (Map.Entry<String, Object> dataMapEntry : dataMap.entrySet()) {
                Object value = dataMapEntry.getValue();
                // Nulls count for any type, while empty strings count only for fields whose schema
                // type is "string". For example, the row {a=null, b="", c="x"}, with b and c typed
                // as string, gives a count of 2.
                if (value == null) {
                    rowLevelNullOrBlankCount++;
                } else if (profilingRuntimeSettings.getDataMapSchema().get(dataMapEntry.getKey()).equals("string") && (
                        dataMapEntry.getValue().equals(""))) {
                    rowLevelNullOrBlankCount++;
                }
                profilingDataStoreDataMap.put(dataMapEntry.getKey(), value);
            }

            ruleMonitor.start();
            for (Map.Entry<String, ProfilingRule> profilingRuleEntry : profilingRuleMap.entrySet()) {
                try {
                    // Each rule receives the original input row, not the document being built.
                    RuleOutput ruleOutput = profilingRuleEntry.getValue().processValue(dataMap);
                    ruleOPCreation.start();
                    Map<String, Map<String, Object>> output = ruleOutput.getOutput();
                    for (Map.Entry<String, Map<String, Object>> outputEntry : output.entrySet()) {
                        for (Map.Entry<String, Object> ruleOPFieldEntry : outputEntry.getValue().entrySet()) {
                            // Resolves the column, then the rule name, then the output field, to
                            // get the store field name the generator built.
                            String ruleOpField = profilingStoreSchema.getRuleESFieldNames().get(outputEntry.getKey())
                                    .get(profilingRuleEntry.getKey()).get(ruleOPFieldEntry.getKey());
                            profilingDataStoreDataMap.put(ruleOpField, ruleOPFieldEntry.getValue());
                        }
                    }
                    ruleOPCreation.stop();
                } catch (ProfilingRuleProcessingException e) {
                    // Wraps only the cause and ends this worker's loop at the failing row.
                    throw new ProfilingException(e.getCause());
                }
            }
            ruleMonitor.stop();
            // Stores the row's null or blank count under the row-level field the generator
            // created.
            profilingDataStoreDataMap
                    .put(profilingStoreSchema.getTableLevelProfilingStoreFields().get("TableLevelNullField").getIndexFieldName(),
                            rowLevelNullOrBlankCount);

            indexMonitor.start();
            profilingStoreClient.indexDocument(profilingDataStoreDataMap);
            indexMonitor.stop();

            // The row is forwarded only after its document has been handed to the store client.
            outputPort.write(dataMap);
        }
        return profilingStoreClient.getIndexedDocumentCount();
    }

    /**
     * Takes effect at the next loop check, so the row currently being processed still finishes.
     */
    public void stopProfiling() {
        profileData.set(false);
    }
}
