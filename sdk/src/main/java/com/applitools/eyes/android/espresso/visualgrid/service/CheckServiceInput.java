/*
 * Bundles the match data, running session and check id that CheckService needs for one matchWindow
 * call. The test id is held by the base class.
 */
package com.applitools.eyes.android.espresso.visualgrid.service;

import com.applitools.eyes.android.common.MatchWindowData;
import com.applitools.eyes.android.common.RunningSession;

public class CheckServiceInput extends ServiceInputOutput {
    final MatchWindowData matchWindowData;
    final RunningSession session;
    final String checkId;

    public CheckServiceInput(MatchWindowData matchWindowData, RunningSession session, String checkId, String testId) {
        super(testId);
        this.matchWindowData = matchWindowData;
        this.session = session;
        this.checkId = checkId;
    }
}
