/*
 * Carries the environment returned for one test's device, or null with an error text when the job
 * info call failed.
 */
package com.applitools.eyes.android.espresso.visualgrid.service;

import com.applitools.eyes.android.common.AppEnvironment;

public class JobInfoServiceOutput extends ServiceInputOutput {

    public final AppEnvironment environment;

    public JobInfoServiceOutput(AppEnvironment environment, String testId) {
        super(testId);
        this.environment = environment;
    }
}
