/*
 * Builds the session start request for one test from its configuration. The public appEnvironment
 * field is copied into the SessionStartInfo, so it must be set before dataForService is called.
 * The caller's parent-branch value is passed through as the last field.
 */
package com.applitools.eyes.android.espresso.visualgrid.commands;

import com.applitools.eyes.android.common.AppEnvironment;
import com.applitools.eyes.android.common.SessionStartInfo;
import com.applitools.eyes.android.common.config.Configuration;
import com.applitools.eyes.android.espresso.visualgrid.service.OpenServiceInput;

public class OpenCommand extends EyesCommand {

    private final Configuration configuration;
    /**
     * Not set by the constructor, so it stays null until a caller assigns it.
     */
    public AppEnvironment appEnvironment;

    public OpenCommand(Configuration configuration, String testId)  {
        super(Type.Open, testId);
        this.configuration = configuration;
    }

    public OpenServiceInput dataForService(String parentBranchBaselineSavedBefore){
        // The fourth argument is always null here. The other values come from the configuration,
        // plus appEnvironment and parentBranchBaselineSavedBefore.
        SessionStartInfo sessionStartInfo = new SessionStartInfo(
                configuration.getAgentId(),
                configuration.getSessionType(),
                configuration.getAppName(),
                null,
                configuration.getTestName(),
                configuration.getBatch(),
                configuration.getBaselineEnvName(),
                appEnvironment,
                configuration.getDefaultMatchSettings(),
                configuration.getBranchName(),
                configuration.getParentBranchName(),
                configuration.getBaselineBranchName(),
                configuration.getSaveDiffs(),
                configuration.getProperties(),
                parentBranchBaselineSavedBefore
        );
        return new OpenServiceInput(testId, sessionStartInfo);
    }
}
