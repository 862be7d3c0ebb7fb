package com.applitools.eyes.android.common;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A session the server has started. isNew is what the server said (null if it said nothing);
 * isNewSession is the client's final verdict.
 */
public class RunningSession {
    private String id;
    private String url;
    private Boolean isNew;
    private boolean isNewSession;

    public RunningSession() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Boolean getIsNew() {
        return isNew;
    }

    public void setIsNew(Boolean isNew) {
        this.isNew = isNew;
    }

    @JsonIgnore
    public boolean getIsNewSession() {
        return isNewSession;
    }

    @JsonIgnore
    public void setIsNewSession(boolean isNewSession) {
        this.isNewSession = isNewSession;
    }

    @Override
    public String toString() {
        return "[id = " + id + ", url = " + url + ", isNew = " + isNew + "]";
    }
}
