/*
 * The session started for a test. The one-argument constructor leaves runningSession null, and
 * OpenService uses that form for error outputs.
 */
package com.applitools.eyes.android.espresso.visualgrid.service;

import com.applitools.eyes.android.common.RunningSession;

public class OpenServiceOutput extends ServiceInputOutput {
    public RunningSession runningSession;

    public OpenServiceOutput(String testId) {
        super(testId);
    }

    public OpenServiceOutput(RunningSession runningSession, String testId) {
        super(testId);
        this.runningSession = runningSession;
    }
}
