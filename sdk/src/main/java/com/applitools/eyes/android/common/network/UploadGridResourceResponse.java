package com.applitools.eyes.android.common.network;

/**
 * The reply to a resource upload: the hash the service stored the resource under.
 */
public class UploadGridResourceResponse {
    private String hash;

    public UploadGridResourceResponse() {
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}
