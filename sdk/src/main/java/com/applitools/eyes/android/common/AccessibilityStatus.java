package com.applitools.eyes.android.common;

/**
 * Pass or fail result of an accessibility region; None means unchecked.
 */
public enum AccessibilityStatus {
    // Dummy status for regions that shouldn't be checked, and therefore have the pass/fail flag irrelevant.
    None,
    // Represents a passing region.
    Passed,
    // Represents a failing non-ignored region.
    Failed
}
