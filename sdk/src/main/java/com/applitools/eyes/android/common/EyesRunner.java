package com.applitools.eyes.android.common;

import com.applitools.eyes.android.common.exceptions.EyesException;
import com.applitools.eyes.android.common.logger.LogHandler;
import com.applitools.eyes.android.common.logger.Logger;
import com.applitools.eyes.android.common.utils.IGuardable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Gathers the results of the tests run through it and closes the batches they registered once
 * the results are collected.
 */
public abstract class EyesRunner implements IGuardable {

    protected Logger logger = new Logger();

    protected List<TestResults> allTestResult = Collections.synchronizedList(new ArrayList<TestResults>());

    /** Batch id to the closer that closes it; a batch leaves this map once it is closed. */
    private final Map<String, IBatchCloser> batchesToClose = new LinkedHashMap<>();

    private final Set<String> closedBatches = new HashSet<>();

    protected abstract TestResultsSummary getAllTestResultsImpl(boolean shouldThrowException);

    public TestResultsSummary getAllTestResults() {
        return getAllTestResults(true);
    }

    /**
     * Collects the results and then closes every batch registered so far, also when collecting
     * throws. Each batch is closed only once per runner.
     */
    public TestResultsSummary getAllTestResults(boolean shouldThrowException) {
        try {
            return getAllTestResultsImpl(shouldThrowException);
        } finally {
            closeBatches();
        }
    }

    /**
     * Remembers the batch to close; the first closer given for a batch is kept, and a batch that
     * was closed already is not registered again.
     */
    public void addBatch(String batchId, IBatchCloser batchCloser) {
        if (batchId == null || batchCloser == null) {
            return;
        }
        synchronized (batchesToClose) {
            if (!closedBatches.contains(batchId) && !batchesToClose.containsKey(batchId)) {
                batchesToClose.put(batchId, batchCloser);
            }
        }
    }

    /**
     * Null results (a session that could not be stopped) are not kept.
     */
    public void aggregateResult(TestResults testResults) {
        if (testResults == null) {
            logger.verbose("aggregateResult(): no results to add");
            return;
        }
        allTestResult.add(testResults);
    }

    public Logger getLogger() {
        return logger;
    }

    public void setLogHandler(LogHandler logHandler) {
        logger.setLogHandler(logHandler);
    }

    /**
     * Nothing to check by default.
     */
    @Override
    public void guard() throws EyesException {
    }

    private void closeBatches() {
        Map<String, IBatchCloser> toClose;
        synchronized (batchesToClose) {
            toClose = new LinkedHashMap<>(batchesToClose);
            batchesToClose.clear();
            closedBatches.addAll(toClose.keySet());
        }
        for (Map.Entry<String, IBatchCloser> entry : toClose.entrySet()) {
            try {
                logger.verbose("Closing batch " + entry.getKey());
                entry.getValue().closeBatch(entry.getKey());
            } catch (RuntimeException e) {
                logger.log("Failed to close batch " + entry.getKey() + ": " + e);
            }
        }
    }
}
