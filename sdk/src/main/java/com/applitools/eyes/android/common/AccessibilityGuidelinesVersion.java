/*
 * Lists the accessibility guideline versions that can be chosen, WCAG 2.0 and 2.1.
 */
package com.applitools.eyes.android.common;

public enum AccessibilityGuidelinesVersion {
    WCAG_2_0,
    WCAG_2_1
}
