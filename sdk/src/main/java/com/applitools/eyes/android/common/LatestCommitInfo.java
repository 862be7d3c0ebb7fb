/*
 * Holds a commit's timestamp and sha, serialised by Jackson under the lowercase names timestamp
 * and sha. Both values are kept as strings without parsing, and the setters let either be replaced
 * after construction.
 */
package com.applitools.eyes.android.common;

import com.fasterxml.jackson.annotation.JsonProperty;

public class LatestCommitInfo {

    @JsonProperty("timestamp")
    private String timestamp;

    @JsonProperty("sha")
    private String sha;

    public LatestCommitInfo(String timestamp, String sha) {
        this.timestamp = timestamp;
        this.sha = sha;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getSha() {
        return sha;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setSha(String sha) {
        this.sha = sha;
    }

}
