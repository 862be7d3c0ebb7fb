/*
 * Holds the result of one grid resource upload: vhsSha is set after construction on success, and
 * error is set on failure.
 */
package com.applitools.eyes.android.espresso.visualgrid.service;

public class ResourceUploadServiceOutput extends ServiceInputOutput {
    public String vhsSha;
    public final String checkId;

    public ResourceUploadServiceOutput(String checkId, String testId) {
        super(testId);
        this.checkId = checkId;
    }

    /**
     * Sets the error at construction. The services shown instead use the two-argument constructor
     * and set the error afterwards.
     */
    public ResourceUploadServiceOutput(String checkId, String testId, String error) {
        super(testId, error);
        this.checkId = checkId;
    }
}
