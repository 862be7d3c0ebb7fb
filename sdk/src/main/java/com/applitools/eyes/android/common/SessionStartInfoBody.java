/*
 * Wraps a SessionStartInfo under a single startInfo property. The empty constructor and the setter
 * let it be created first and filled afterwards.
 */
package com.applitools.eyes.android.common;

public class SessionStartInfoBody {

    private SessionStartInfo startInfo;

    public SessionStartInfoBody() {}

    public SessionStartInfoBody(SessionStartInfo startInfo) {
        this.startInfo = startInfo;
    }

    public SessionStartInfo getStartInfo() {
        return startInfo;
    }

    public void setStartInfo(SessionStartInfo startInfo) {
        this.startInfo = startInfo;
    }
}
