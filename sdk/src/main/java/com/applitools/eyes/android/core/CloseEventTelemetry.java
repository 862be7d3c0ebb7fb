/*
 * Accumulates per-session telemetry: onOpen resets the clock, step count, stitch mode and Compose
 * flag, the mark methods record values as they become known, and applyTo copies them onto a log
 * event, skipping fields still at their unset default.
 */
package com.applitools.eyes.android.core;

import com.applitools.eyes.android.common.logging.ApplitoolsLogEvent;

/**
 * Collects telemetry data for a session and applies it to an {@link ApplitoolsLogEvent}.
 */
public final class CloseEventTelemetry {

    /**
     * -1 until onOpen runs, so applyTo omits the duration.
     */
    private long openTimeMs = -1;

    private int stepCount;
    private String stitchMode;
    private boolean composeUsed;

    /**
     * applyTo only sets values above zero, so zero counts as unknown like -1.
     */
    private int targetSdk = -1;
    private int minSdk = -1;

    private String packageName;
    private String appVersionName;
    private long appVersionCode = -1;

    private long availableRam = -1;
    /**
     * Stays null until markMemory; applyTo treats null as false.
     */
    private Boolean lowMemory;

    /**
     * SDK, app and memory info from earlier calls are kept.
     */
    void onOpen() {
        this.openTimeMs = System.currentTimeMillis();
        this.stepCount = 0;
        this.stitchMode = null;
        this.composeUsed = false;
    }

    void markCheckPerformed() {
        stepCount++;
    }

    public void markStitchMode(String stitchMode) {
        this.stitchMode = stitchMode;
    }

    public void markComposeUsed() {
        this.composeUsed = true;
    }

    public void markAppSdkVersions(int targetSdk, int minSdk) {
        this.targetSdk = targetSdk;
        this.minSdk = minSdk;
    }

    public void markAppInfo(String packageName, String versionName, long versionCode) {
        this.packageName = packageName;
        this.appVersionName = versionName;
        this.appVersionCode = versionCode;
    }

    public void markMemory(long availableRam, boolean lowMemory) {
        this.availableRam = availableRam;
        this.lowMemory = lowMemory;
    }

    void applyTo(ApplitoolsLogEvent event) {
        event.setStitchMode(stitchMode);
        event.setComposeUsed(composeUsed);
        event.setStepCount(stepCount);

        if (openTimeMs > 0) {
            // Example: opened at 1000 ms and applied at 4500 ms gives 3500.
            event.setDurationMs(System.currentTimeMillis() - openTimeMs);
        }
        if (targetSdk > 0) {
            event.setTargetSdk(targetSdk);
        }
        if (minSdk > 0) {
            event.setMinSdk(minSdk);
        }
        if (packageName != null) {
            event.setAppPackageInfo(packageName, appVersionName, appVersionCode);
        }
        // Zero RAM is still reported; only negative values such as the -1 default are skipped.
        if (availableRam >= 0) {
            event.setMemoryInfo(availableRam, lowMemory != null && lowMemory.booleanValue());
        }
    }
}
