/*
 * Holds the session start request for one test, keyed by test id, for OpenService to send.
 */
package com.applitools.eyes.android.espresso.visualgrid.service;

import com.applitools.eyes.android.common.SessionStartInfo;

public class OpenServiceInput extends ServiceInputOutput {
    final SessionStartInfo sessionStartInfo;

    public OpenServiceInput(String testId, SessionStartInfo sessionStartInfo) {
        super(testId);
        this.sessionStartInfo = sessionStartInfo;
    }
}
