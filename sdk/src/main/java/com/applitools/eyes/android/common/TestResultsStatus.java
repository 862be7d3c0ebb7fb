/*
 * The possible outcomes of a test, including never opened and disabled.
 */
package com.applitools.eyes.android.common;

public enum TestResultsStatus {
    Passed, Unresolved, Failed, NotOpened, Disabled
}
