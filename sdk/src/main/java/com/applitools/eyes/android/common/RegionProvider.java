/*
 * Contract for one region: its Region, its Location, and image bytes produced from given
 * screenshot bytes.
 */
package com.applitools.eyes.android.common;

public interface RegionProvider {
    Region getRegion();
    byte[] getImage(byte[] screenshotImage);
    Location getLocation();
}
