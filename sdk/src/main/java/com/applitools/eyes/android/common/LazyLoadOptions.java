/*
 * Immutable settings for lazy-load scrolling: the total scroll length, the pause between scrolls
 * and the size of each scroll step. Shorter constructors fill missing values from the DEFAULT
 * constants and chain into the three-argument one, which clamps them. equals and hashCode compare
 * the three clamped fields, so options built from different raw inputs can be equal.
 */
package com.applitools.eyes.android.common;

import java.util.Objects;

/**
 * Provide the number of milliseconds to wait between lazy load scrolling' scrolls,
 * and provide scrolling length' and step' size limits
 */
public class LazyLoadOptions {
    public static final int DEFAULT_MAX_SCROLL_HEIGHT = 32000;
    public static final int DEFAULT_SCROLLING_PART_SIZE = 800;
    public static final int DEFAULT_DELAY_BETWEEN_SCROLLS = 50;
    public final int maxTotalScrollLength;
    public final int delayBetweenScrolls;
    public final int scrollingPartSize;

    /**
     * Parameter order differs from field order: waitingTime sets the delay, pageHeight the step
     * size and scrollLength the total. The total and the delay are raised to at least 0 and the
     * step to at least 50; for example (-10, 20, 100) gives delay 0, step 50 and total 100.
     */
    public LazyLoadOptions(int waitingTime, int pageHeight, int scrollLength) {
        maxTotalScrollLength = Math.max(0, scrollLength);
        delayBetweenScrolls = Math.max(0, waitingTime);
        scrollingPartSize = Math.max(50, pageHeight);
    }

    public LazyLoadOptions(int waitingTime, int pageHeight) {
        this(waitingTime, pageHeight, DEFAULT_MAX_SCROLL_HEIGHT);
    }

    public LazyLoadOptions(int waitingTime) {
        this(waitingTime, DEFAULT_SCROLLING_PART_SIZE);
    }

    /**
     * Same as calling the three-argument constructor with (50, 800, 32000).
     */
    public LazyLoadOptions() {
        this(DEFAULT_DELAY_BETWEEN_SCROLLS);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LazyLoadOptions that = (LazyLoadOptions) o;
        return maxTotalScrollLength == that.maxTotalScrollLength &&
                delayBetweenScrolls == that.delayBetweenScrolls &&
                scrollingPartSize == that.scrollingPartSize;
    }

    @Override
    public int hashCode() {
        return Objects.hash(maxTotalScrollLength, delayBetweenScrolls, scrollingPartSize);
    }

    @Override
    public String toString() {
        return "LazyLoadOptions{" +
                "maxTotalScrollLength=" + maxTotalScrollLength +
                ", delayBetweenScrolls=" + delayBetweenScrolls +
                ", scrollingPartSize=" + scrollingPartSize +
                '}';
    }
}
