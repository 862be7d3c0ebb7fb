/*
 * Holds the test results of one closed session, or null when closing failed and the error field is
 * set.
 */
package com.applitools.eyes.android.espresso.visualgrid.service;

import com.applitools.eyes.android.common.TestResults;

public class CloseServiceOutput extends ServiceInputOutput {

    public final TestResults testResults;

    public CloseServiceOutput(TestResults testResults, String testId) {
        super(testId);
        this.testResults = testResults;
    }
}
