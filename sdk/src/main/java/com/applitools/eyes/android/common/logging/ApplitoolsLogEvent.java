package com.applitools.eyes.android.common.logging;

/**
 * The telemetry values reported when a session closes. Values that were never set stay null.
 */
public class ApplitoolsLogEvent {
    private String stitchMode;
    private boolean composeUsed;
    private int stepCount;
    private Long durationMs;
    private Integer targetSdk;
    private Integer minSdk;
    private String packageName;
    private String versionName;
    private Long versionCode;
    private Long availableRam;
    private Boolean lowMemory;

    public ApplitoolsLogEvent() {
    }

    public void setStitchMode(String stitchMode) {
        this.stitchMode = stitchMode;
    }

    public void setComposeUsed(boolean composeUsed) {
        this.composeUsed = composeUsed;
    }

    public void setStepCount(int stepCount) {
        this.stepCount = stepCount;
    }

    public void setDurationMs(long durationMs) {
        this.durationMs = durationMs;
    }

    public void setTargetSdk(int targetSdk) {
        this.targetSdk = targetSdk;
    }

    public void setMinSdk(int minSdk) {
        this.minSdk = minSdk;
    }

    public void setAppPackageInfo(String packageName, String versionName, long versionCode) {
        this.packageName = packageName;
        this.versionName = versionName;
        this.versionCode = versionCode;
    }

    public void setMemoryInfo(long availableRam, boolean lowMemory) {
        this.availableRam = availableRam;
        this.lowMemory = lowMemory;
    }

    @Override
    public String toString() {
        return "{stitchMode=" + stitchMode +
                ", composeUsed=" + composeUsed +
                ", stepCount=" + stepCount +
                ", durationMs=" + durationMs +
                ", targetSdk=" + targetSdk +
                ", minSdk=" + minSdk +
                ", packageName=" + packageName +
                ", versionName=" + versionName +
                ", versionCode=" + versionCode +
                ", availableRam=" + availableRam +
                ", lowMemory=" + lowMemory +
                '}';
    }
}
