/*
 * Pairs a device description with its test id. The job info service matches each reply to an input
 * by this device's name.
 */
package com.applitools.eyes.android.espresso.visualgrid.service;

import com.applitools.eyes.android.common.AndroidDeviceInfo;

public class JobInfoServiceInput extends ServiceInputOutput {

    final AndroidDeviceInfo deviceInfo;

    public JobInfoServiceInput(AndroidDeviceInfo deviceInfo, String testId) {
        super(testId);
        this.deviceInfo = deviceInfo;
    }
}
