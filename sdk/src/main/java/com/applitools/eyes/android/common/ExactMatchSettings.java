/*
 * Mutable holder of four thresholds for an exact comparison: minimum difference intensity, width
 * and height, and a match threshold. All start at 0 and are changed only through the setters;
 * toString formats them for logging.
 */
package com.applitools.eyes.android.common;

public class ExactMatchSettings {

    private int minDiffIntensity;

    private int minDiffWidth;

    private int minDiffHeight;

    private float matchThreshold;

    public ExactMatchSettings() {}

    /**
     * Copies each field from source; a null source leaves every field at 0, the same as the
     * no-argument constructor.
     */
    public ExactMatchSettings(ExactMatchSettings source) {
        if (source != null) {
            this.minDiffIntensity = source.minDiffIntensity;
            this.minDiffWidth = source.minDiffWidth;
            this.minDiffHeight = source.minDiffHeight;
            this.matchThreshold = source.matchThreshold;
        }
    }

    public int getMinDiffIntensity() {
        return minDiffIntensity;
    }

    public void setMinDiffIntensity(int minDiffIntensity) {
        this.minDiffIntensity = minDiffIntensity;
    }

    public int getMinDiffWidth() {
        return minDiffWidth;
    }

    public void setMinDiffWidth(int minDiffWidth) {
        this.minDiffWidth = minDiffWidth;
    }

    public int getMinDiffHeight() {
        return minDiffHeight;
    }

    public void setMinDiffHeight(int minDiffHeight) {
        this.minDiffHeight = minDiffHeight;
    }

    public float getMatchThreshold() {
        return matchThreshold;
    }

    public void setMatchThreshold(float matchThreshold) {
        this.matchThreshold = matchThreshold;
    }

    @Override
    public String toString() {
        // The threshold is printed with %f, so 0.5 appears as 0.500000.
        return String.format("[min diff intensity: %d, min diff width %d, min diff height %d, match threshold: %f]",
                minDiffIntensity, minDiffWidth, minDiffHeight, matchThreshold);
    }
}
