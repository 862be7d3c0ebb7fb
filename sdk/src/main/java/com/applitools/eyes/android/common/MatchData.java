/*
 * Immutable bundle of a captured app output, its tag and whether mismatches should be ignored. All
 * three are set once in the constructor and read through getters.
 */
package com.applitools.eyes.android.common;

public class MatchData {

    private AppOutput appOutput;
    private String tag;
    private boolean ignoreMismatch;

    public MatchData(String tag, boolean ignoreMismatch, AppOutput appOutput) {
        this.tag = tag;
        this.ignoreMismatch = ignoreMismatch;
        this.appOutput = appOutput;
    }

    public AppOutput getAppOutput() {
        return appOutput;
    }

    public String getTag() {
        return tag;
    }

    public boolean isIgnoreMismatch() {
        return ignoreMismatch;
    }
}
