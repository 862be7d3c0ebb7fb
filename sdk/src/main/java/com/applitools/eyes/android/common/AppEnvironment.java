/*
 * A mutable bean. Its no-argument constructor and per-field setters let it be built empty and
 * filled one field at a time. The three-argument constructor sets os, hostingApp and displaySize
 * and leaves the three info strings null.
 */
package com.applitools.eyes.android.common;

/**
 * The environment a test runs in. Written in the session start info and read back from job-info
 * replies, where deviceInfo names the device.
 */
public class AppEnvironment {
    private String os;
    private String hostingApp;
    private RectangleSize displaySize;
    private String deviceInfo;
    private String osInfo;
    private String hostingAppInfo;

    public AppEnvironment() {
    }

    public AppEnvironment(String os, String hostingApp, RectangleSize displaySize) {
        this.os = os;
        this.hostingApp = hostingApp;
        this.displaySize = displaySize;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getHostingApp() {
        return hostingApp;
    }

    public void setHostingApp(String hostingApp) {
        this.hostingApp = hostingApp;
    }

    public RectangleSize getDisplaySize() {
        return displaySize;
    }

    public void setDisplaySize(RectangleSize displaySize) {
        this.displaySize = displaySize;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public String getOsInfo() {
        return osInfo;
    }

    public void setOsInfo(String osInfo) {
        this.osInfo = osInfo;
    }

    public String getHostingAppInfo() {
        return hostingAppInfo;
    }

    public void setHostingAppInfo(String hostingAppInfo) {
        this.hostingAppInfo = hostingAppInfo;
    }

    @Override
    public String toString() {
        // toString leaves out osInfo and hostingAppInfo.
        return "[os = " + os + ", hostingApp = " + hostingApp + ", displaySize = " + displaySize
                + ", deviceInfo = " + deviceInfo + "]";
    }
}
