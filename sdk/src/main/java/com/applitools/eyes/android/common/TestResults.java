/*
 * Holds the outcome of one test as mutable bean properties. The counts give the steps and how many
 * of them matched, mismatched or went missing, and status feeds isPassed, the one derived value.
 * The nested class carries a further address of the session.
 */
package com.applitools.eyes.android.common;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * The outcome of one test, as the server reports it when the session is stopped. The url and the
 * new flag are filled in by the client from the running session.
 */
public class TestResults {
    private String id;
    private String name;
    private String appName;
    private String batchId;
    private String batchName;
    private TestResultsStatus status;
    private int steps;
    private int matches;
    private int mismatches;
    private int missing;
    /**
     * A primitive, so it reads false until set, while the server's own flag on RunningSession is a
     * Boolean that can be null.
     */
    private boolean isNew;
    private String url;
    private String secretToken;
    private SessionUrls apiUrls;

    public TestResults() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public String getBatchName() {
        return batchName;
    }

    public void setBatchName(String batchName) {
        this.batchName = batchName;
    }

    public TestResultsStatus getStatus() {
        return status;
    }

    public void setStatus(TestResultsStatus status) {
        this.status = status;
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public int getMatches() {
        return matches;
    }

    public void setMatches(int matches) {
        this.matches = matches;
    }

    public int getMismatches() {
        return mismatches;
    }

    public void setMismatches(int mismatches) {
        this.mismatches = mismatches;
    }

    public int getMissing() {
        return missing;
    }

    public void setMissing(int missing) {
        this.missing = missing;
    }

    /**
     * With Jackson's default bean naming, this pair maps to a JSON property called new rather than
     * isNew.
     */
    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    /**
     * Left out of JSON because it is derived: true only for Passed, and false for any other
     * status, including a null one before the status is set.
     */
    @JsonIgnore
    public boolean isPassed() {
        return status == TestResultsStatus.Passed;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSecretToken() {
        return secretToken;
    }

    public void setSecretToken(String secretToken) {
        this.secretToken = secretToken;
    }

    public SessionUrls getApiUrls() {
        return apiUrls;
    }

    public void setApiUrls(SessionUrls apiUrls) {
        this.apiUrls = apiUrls;
    }

    @Override
    public String toString() {
        // Example: "New test [name = Login, status = Passed, steps: 3, matches: 3, mismatches: 0,
        // missing: 0] - URL: " followed by the url, which prints as null if not yet filled in.
        return (isNew ? "New test" : "Existing test") + " [name = " + name + ", status = " + status
                + ", steps: " + steps + ", matches: " + matches + ", mismatches: " + mismatches
                + ", missing: " + missing + "] - URL: " + url;
    }

    /**
     * Server addresses of a session; session is where its stored results are read.
     */
    public static class SessionUrls {
        /**
         * Holds the session address as plain text; null until set.
         */
        private String session;

        public SessionUrls() {
        }

        public String getSession() {
            return session;
        }

        public void setSession(String session) {
            this.session = session;
        }
    }
}
