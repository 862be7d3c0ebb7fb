/*
 * Carries every value a session is started with in fifteen final fields, all set in one
 * constructor call and read back through plain getters. No field can be reassigned, so a caller
 * builds a new instance for each start. The objects the fields point to, such as the properties
 * list, are not copied.
 */
package com.applitools.eyes.android.common;

import java.util.List;

/**
 * What a session is started with. The getter names give the JSON names, e.g. appIdOrName for the
 * app name and scenarioIdOrName for the test name.
 */
public class SessionStartInfo {
    private final String agentId;
    private final SessionType sessionType;
    private final String appIdOrName;
    private final String verId;
    private final String scenarioIdOrName;
    private final BatchInfo batchInfo;
    private final String baselineEnvName;
    private final AppEnvironment environment;
    private final ImageMatchSettings defaultMatchSettings;
    private final String branchName;
    private final String parentBranchName;
    private final String baselineBranchName;
    /**
     * Boxed, so null can stand for a value the caller never chose, as Configuration's getSaveDiffs
     * returns when unset.
     */
    private final Boolean saveDiffs;
    private final List<Property> properties;
    /**
     * Held as a String, so any formatting of the timestamp happens before construction.
     */
    private final String parentBranchBaselineSavedBefore;

    /**
     * Many parameters are Strings in a row, so swapping two of them (say branchName and
     * parentBranchName) still compiles; check the argument order against this list when changing a
     * call. Null is accepted for every argument.
     */
    public SessionStartInfo(String agentId, SessionType sessionType, String appIdOrName, String verId,
                            String scenarioIdOrName, BatchInfo batchInfo, String baselineEnvName,
                            AppEnvironment environment, ImageMatchSettings defaultMatchSettings,
                            String branchName, String parentBranchName, String baselineBranchName,
                            Boolean saveDiffs, List<Property> properties,
                            String parentBranchBaselineSavedBefore) {
        this.agentId = agentId;
        this.sessionType = sessionType;
        this.appIdOrName = appIdOrName;
        this.verId = verId;
        this.scenarioIdOrName = scenarioIdOrName;
        this.batchInfo = batchInfo;
        this.baselineEnvName = baselineEnvName;
        this.environment = environment;
        this.defaultMatchSettings = defaultMatchSettings;
        this.branchName = branchName;
        this.parentBranchName = parentBranchName;
        this.baselineBranchName = baselineBranchName;
        this.saveDiffs = saveDiffs;
        // The list is stored by reference, so later changes to the caller's list show up in this
        // object too.
        this.properties = properties;
        this.parentBranchBaselineSavedBefore = parentBranchBaselineSavedBefore;
    }

    public String getAgentId() {
        return agentId;
    }

    public SessionType getSessionType() {
        return sessionType;
    }

    public String getAppIdOrName() {
        return appIdOrName;
    }

    public String getVerId() {
        return verId;
    }

    public String getScenarioIdOrName() {
        return scenarioIdOrName;
    }

    public BatchInfo getBatchInfo() {
        return batchInfo;
    }

    public String getBaselineEnvName() {
        return baselineEnvName;
    }

    public AppEnvironment getEnvironment() {
        return environment;
    }

    public ImageMatchSettings getDefaultMatchSettings() {
        return defaultMatchSettings;
    }

    public String getBranchName() {
        return branchName;
    }

    public String getParentBranchName() {
        return parentBranchName;
    }

    public String getBaselineBranchName() {
        return baselineBranchName;
    }

    public Boolean getSaveDiffs() {
        return saveDiffs;
    }

    /**
     * Returns the same list given to the constructor, so changes made through it reach the
     * caller's list as well.
     */
    public List<Property> getProperties() {
        return properties;
    }

    public String getParentBranchBaselineSavedBefore() {
        return parentBranchBaselineSavedBefore;
    }
}
