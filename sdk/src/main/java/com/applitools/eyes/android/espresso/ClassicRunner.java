/*
 * Collects classic test results into a summary. When throwing is requested, an Error stored
 * through setException is rethrown before anything else. Otherwise each result in allTestResult is
 * wrapped in a container, logged, and added to the summary.
 */
package com.applitools.eyes.android.espresso;

import com.applitools.eyes.android.common.EyesRunner;
import com.applitools.eyes.android.common.TestResultContainer;
import com.applitools.eyes.android.common.TestResults;
import com.applitools.eyes.android.common.TestResultsSummary;
import com.applitools.eyes.android.core.EyesBase;

import java.util.ArrayList;
import java.util.List;

public class ClassicRunner extends EyesRunner {

    private Error exception;

    /**
     * Goes through the base class's getAllTestResults with throwing turned on.
     */
    public TestResultsSummary getAllTestResultsImpl() {
        return getAllTestResults(true);
    }

    public TestResultsSummary getAllTestResultsImpl(boolean shouldThrowException) {
        if (shouldThrowException && exception != null) {
            throw exception;
        }

        List<TestResultContainer> resultsContainers = new ArrayList<>();
        for (TestResults testResults : this.allTestResult) {
            TestResultContainer resultsContainer = new TestResultContainer(testResults, null);
            resultsContainers.add(resultsContainer);

            // Receives the same flag, so the call decides whether a result throws, and a throw
            // ends the loop.
            EyesBase.logSessionResultsAndThrowException(logger, shouldThrowException, testResults);
        }

        return new TestResultsSummary(resultsContainers);
    }

    public void setException(Error exception) {
        this.exception = exception;
    }

}
