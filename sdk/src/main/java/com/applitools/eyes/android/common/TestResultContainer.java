/*
 * Pairs a test's results with the device and the error it ended with, as three final fields set
 * once in the constructor; any of them may be null.
 */
package com.applitools.eyes.android.common;

/**
 * The results of one test, with the device it ran on (Visual Grid only) and the error it ended
 * with, if any.
 */
public class TestResultContainer {
    private final TestResults testResults;
    private final AndroidDeviceInfo deviceInfo;
    private final Throwable exception;

    public TestResultContainer(TestResults testResults, AndroidDeviceInfo deviceInfo, Throwable exception) {
        this.testResults = testResults;
        this.deviceInfo = deviceInfo;
        this.exception = exception;
    }

    public TestResultContainer(TestResults testResults, Throwable exception) {
        // For runs with no device; toString then leaves the device part out.
        this(testResults, null, exception);
    }

    public TestResults getTestResults() {
        return testResults;
    }

    public AndroidDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public Throwable getException() {
        return exception;
    }

    @Override
    public String toString() {
        // Prints only the parts that are set, e.g. "TestResultContainer{testResults=null,
        // exception=...}" for a summary built from an error alone.
        return "TestResultContainer{" +
                "testResults=" + testResults +
                (deviceInfo != null ? ", deviceInfo=" + deviceInfo : "") +
                (exception != null ? ", exception=" + exception : "") +
                '}';
    }
}
