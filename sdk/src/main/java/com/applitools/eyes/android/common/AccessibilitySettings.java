/*
 * Holds an accessibility level and a guidelines version, both fixed at construction; toString
 * prints both inside brackets.
 */
package com.applitools.eyes.android.common;

/**
 * The accessibility level and guidelines a check is validated against.
 */
public class AccessibilitySettings {
    private final AccessibilityLevel level;
    private final AccessibilityGuidelinesVersion guidelinesVersion;

    /**
     * Both values are stored as given, with no null check.
     */
    public AccessibilitySettings(AccessibilityLevel level, AccessibilityGuidelinesVersion guidelinesVersion) {
        this.level = level;
        this.guidelinesVersion = guidelinesVersion;
    }

    public AccessibilityLevel getLevel() {
        return level;
    }

    public AccessibilityGuidelinesVersion getGuidelinesVersion() {
        return guidelinesVersion;
    }

    @Override
    public String toString() {
        return "[level = " + level + ", guidelinesVersion = " + guidelinesVersion + "]";
    }
}
