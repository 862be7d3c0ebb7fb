package com.applitools.eyes.android.espresso.visualgrid.service;

/**
 * Base for service inputs and outputs. Every item carries its test id; outputs carry an error when
 * the service fails.
 */
abstract class ServiceInputOutput {

    /**
     * In case of an error on the service side
     */
    public String error;

    /**
     * The id of the test this input or output belongs to
     */
    final public String testId;

    public ServiceInputOutput(String testId) {
        this.testId = testId;
    }

    /**
     * error stays null unless set here or assigned later.
     */
    public ServiceInputOutput(String testId, String error) {
        this.testId = testId;
        this.error = error;
    }
}
