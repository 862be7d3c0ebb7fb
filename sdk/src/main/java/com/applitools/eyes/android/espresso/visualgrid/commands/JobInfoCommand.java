/*
 * Requests job info for one device. It is Ready from construction, since the device info and test
 * id are all that dataForService needs.
 */
package com.applitools.eyes.android.espresso.visualgrid.commands;

import com.applitools.eyes.android.common.AndroidDeviceInfo;
import com.applitools.eyes.android.espresso.visualgrid.service.JobInfoServiceInput;

public class JobInfoCommand extends EyesCommand {
    
    private AndroidDeviceInfo deviceInfo;

    public JobInfoCommand(AndroidDeviceInfo deviceInfo, String testId) {
        super(Type.JobInfo, testId);
        this.deviceInfo = deviceInfo;
        this.state = State.Ready;
    }

    public JobInfoServiceInput dataForService(){
        return new JobInfoServiceInput(deviceInfo, testId);
    }
}
