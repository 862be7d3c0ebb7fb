/*
 * One check's outcome: the match result, or null with the error set when the call failed, along
 * with the check and test ids.
 */
package com.applitools.eyes.android.espresso.visualgrid.service;

import com.applitools.eyes.android.common.MatchResult;

public class CheckServiceOutput extends ServiceInputOutput {
    final MatchResult matchResult;
    public final String checkId;

    public CheckServiceOutput(MatchResult matchResult, String checkId, String testId) {
        super(testId);
        this.matchResult = matchResult;
        this.checkId = checkId;
    }
}
