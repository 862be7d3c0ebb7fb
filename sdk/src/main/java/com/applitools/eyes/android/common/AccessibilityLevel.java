/*
 * Lists the two accessibility conformance levels that can be chosen, AA and AAA.
 */
package com.applitools.eyes.android.common;

public enum AccessibilityLevel {
    AA,
    AAA
}
