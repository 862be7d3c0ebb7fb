/*
 * Describes a device by name, orientation and OS version. The constructors fill in portrait and
 * "latest" for omitted or null values. Only vhsType can change after construction, and it is kept
 * out of JSON in both directions.
 */
package com.applitools.eyes.android.common;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A device the Visual Grid renders on. In JSON the device name is written as "name".
 */
public class AndroidDeviceInfo {
    private static final String LATEST_VERSION = "latest";

    private final String deviceName;
    private final ScreenOrientation screenOrientation;
    private final String version;
    private String vhsType;

    /**
     * Portrait, latest OS version.
     */
    public AndroidDeviceInfo(String deviceName) {
        // Chains through the two-argument constructor to the three-argument one, so the defaults
        // are applied in one place.
        this(deviceName, ScreenOrientation.PORTRAIT);
    }

    public AndroidDeviceInfo(String deviceName, ScreenOrientation screenOrientation) {
        this(deviceName, screenOrientation, LATEST_VERSION);
    }

    /**
     * A null orientation means portrait and a null version means the latest one.
     */
    public AndroidDeviceInfo(String deviceName, ScreenOrientation screenOrientation, String version) {
        this.deviceName = deviceName;
        // For example, new AndroidDeviceInfo("X", null, null) gives PORTRAIT and "latest";
        // deviceName itself is not checked.
        this.screenOrientation = screenOrientation != null ? screenOrientation : ScreenOrientation.PORTRAIT;
        this.version = version != null ? version : LATEST_VERSION;
    }

    @JsonProperty("name")
    public String getDeviceName() {
        return deviceName;
    }

    public ScreenOrientation getScreenOrientation() {
        return screenOrientation;
    }

    public String getVersion() {
        return version;
    }

    /**
     * The getter and setter are both marked JsonIgnore, so vhsType is neither written to nor read
     * from JSON.
     */
    @JsonIgnore
    public String getVhsType() {
        return vhsType;
    }

    @JsonIgnore
    public void setVhsType(String vhsType) {
        this.vhsType = vhsType;
    }

    @Override
    public String toString() {
        return "AndroidDeviceInfo{deviceName='" + deviceName + "', screenOrientation=" + screenOrientation
                + ", version='" + version + "'}";
    }

    public enum ScreenOrientation {
        PORTRAIT,
        LANDSCAPE
    }
}
