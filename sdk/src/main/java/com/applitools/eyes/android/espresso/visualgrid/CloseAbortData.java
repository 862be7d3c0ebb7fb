/*
 * Immutable flags for ending one test, tied to it by userTestId. VisualGridRunner accepts this
 * same type for both close and abort: isAborted tells the two apart, and the two save flags travel
 * with it for the service runner to apply.
 */
package com.applitools.eyes.android.espresso.visualgrid;

public class CloseAbortData {

    public CloseAbortData(boolean isAborted, boolean saveNewTests, boolean saveFailedTests, String userTestId) {
        this.isAborted = isAborted;
        this.saveNewTests = saveNewTests;
        this.saveFailedTests = saveFailedTests;
        this.userTestId = userTestId;
    }

    private final boolean isAborted;
    private final boolean saveNewTests;
    private final boolean saveFailedTests;
    private final String userTestId;

    public boolean isAborted() {
        return isAborted;
    }

    public boolean isSaveNewTests() {
        return saveNewTests;
    }

    public boolean isSaveFailedTests() {
        return saveFailedTests;
    }

    public String getUserTestId() { return userTestId; }
}
