package com.applitools.eyes.android.common;

/**
 * The kind of session; sent by name in the session start info.
 */
public enum SessionType {
    SEQUENTIAL,
    PROGRESSION
}
