package com.applitools.eyes.android.common.metadata;

/**
 * What the server stores for a session; only a few of its fields are read, the rest are
 * skipped.
 */
public class SessionResults {
    private String id;
    private String status;

    public SessionResults() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "SessionResults{id=" + id + ", status=" + status + '}';
    }
}
