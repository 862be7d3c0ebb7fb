/*
 * Immutable screen density values, read from JSON with unknown properties ignored. Every
 * constructor chains into the three-argument one, which normalises the inputs.
 */
package com.applitools.eyes.android.common;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DensitySettings {

    @JsonProperty("scaleRatio")
    public final float scaleRatio;
    @JsonProperty("xdpi")
    public final Float xdpi;
    @JsonProperty("ydpi")
    public final Float ydpi;

    public DensitySettings(DensitySettings settings) {
        // An unset dpi is null and is passed on as 0, which leaves it unset in the copy.
        this(settings.scaleRatio, settings.xdpi == null ? 0 : settings.xdpi, settings.ydpi == null ? 0 : settings.ydpi);
    }

    /**
     * Defaults to a scale ratio of 1 with both dpi values unset.
     */
    public DensitySettings() {
        this(1, 0, 0);
    }

    public DensitySettings(float scaleRatio) {
        this(scaleRatio, 0, 0);
    }

    public DensitySettings(float xdpi, float ydpi) {
        this(1, xdpi, ydpi);
    }

    /**
     * A negative scale ratio becomes 0, and any dpi of 0 or less becomes null, meaning unset; for
     * example (1, 0, 420) gives scaleRatio 1, xdpi null and ydpi 420.
     */
    public DensitySettings(float scaleRatio, float xdpi, float ydpi) {
        this.scaleRatio = Math.max(0, scaleRatio);
        this.xdpi = xdpi <= 0 ? null : xdpi;
        this.ydpi = ydpi <= 0 ? null : ydpi;
    }
}
