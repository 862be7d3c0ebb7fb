/*
 * Inputs for opening one test, which VisualGridRunner.open forwards to the service runner. The
 * configuration, userTestId and parent-branch baseline value are fixed at construction.
 */
package com.applitools.eyes.android.espresso.visualgrid;

import com.applitools.eyes.android.common.AppEnvironment;
import com.applitools.eyes.android.common.config.Configuration;

public class OpenData {

    private final Configuration configuration;
    private final String userTestId;
    /**
     * The only mutable field. It stays null until setEnvironment is called, so readers of
     * getEnvironment must allow for a missing environment.
     */
    private AppEnvironment environment;
    private final String parentBranchBaselineSavedBefore;

    public OpenData(Configuration configuration, String userTestId, String parentBranchBaselineSavedBefore) {
        this.configuration = configuration;
        this.userTestId = userTestId;
        this.parentBranchBaselineSavedBefore = parentBranchBaselineSavedBefore;
    }

    public void setEnvironment(AppEnvironment environment) {
        this.environment = environment;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public String getUserTestId() {
        return userTestId;
    }

    public AppEnvironment getEnvironment() { return environment; }

    public String getParentBranchBaselineSavedBefore() {
        return parentBranchBaselineSavedBefore;
    }
}
