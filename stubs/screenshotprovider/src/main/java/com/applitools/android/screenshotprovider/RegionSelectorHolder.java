/*
 * Stand-in for the screenshotprovider library that the SDK calls when the NML screenshot provider
 * is on (the library itself cannot be had here). Only the members the SDK calls; see README.
 */
package com.applitools.android.screenshotprovider;

import org.hamcrest.Matcher;

/**
 * A target region given by an Espresso matcher.
 */
public class RegionSelectorHolder {
    private final Matcher matcher;

    public RegionSelectorHolder(Matcher matcher) {
        this.matcher = matcher;
    }

    @Override
    public String toString() {
        return "RegionSelectorHolder{" + matcher + '}';
    }
}
