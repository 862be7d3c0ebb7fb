/*
 * Wraps one Android device for a job-info request: the getters produce the nested platform and
 * render-info objects, the first fixed and the second holding the device given to the constructor.
 */
package com.applitools.eyes.android.common;

/**
 * One entry of a job-info request:
 * {"platform":{"name":"android","type":"native"},"renderInfo":{"androidDeviceInfo":{...}}},
 * the same shape the render request uses for the device.
 */
public class RenderRequest {
    /**
     * Every request gets the same platform, whatever the device.
     */
    private final Platform platform = new Platform();
    private final RenderInfo renderInfo;

    public RenderRequest(AndroidDeviceInfo deviceInfo) {
        this.renderInfo = new RenderInfo(deviceInfo);
    }

    public Platform getPlatform() {
        return platform;
    }

    public RenderInfo getRenderInfo() {
        return renderInfo;
    }

    public static class Platform {
        public String getName() {
            return "android";
        }

        public String getType() {
            return "native";
        }
    }

    public static class RenderInfo {
        private final AndroidDeviceInfo androidDeviceInfo;

        /**
         * Package-private, so it is built in this package, as RenderRequest does.
         */
        RenderInfo(AndroidDeviceInfo androidDeviceInfo) {
            this.androidDeviceInfo = androidDeviceInfo;
        }

        public AndroidDeviceInfo getAndroidDeviceInfo() {
            return androidDeviceInfo;
        }
    }
}
