/*
 * Carries the arguments for one stopSession call: the session, whether the test was aborted and
 * the single save flag already chosen from the new-or-failed settings. The test id is held by the
 * base class.
 */
package com.applitools.eyes.android.espresso.visualgrid.service;

import com.applitools.eyes.android.common.RunningSession;

public class CloseServiceInput extends ServiceInputOutput {

    final RunningSession session;
    final boolean isAborted;
    final boolean save;

    public CloseServiceInput(RunningSession session, boolean isAborted, boolean save, String testId) {
        super(testId);
        this.session = session;
        this.isAborted = isAborted;
        this.save = save;
    }
}
