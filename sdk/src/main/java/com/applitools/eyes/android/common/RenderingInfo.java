package com.applitools.eyes.android.common;

import java.net.URI;

/**
 * Where and with which token the render service and the image storage are reached. resultsUrl
 * may contain "__random__", which the client replaces per upload.
 */
public class RenderingInfo {
    private String accessToken;
    private String serviceUrl;
    private URI resultsUrl;
    private String stitchingServiceUrl;

    public RenderingInfo() {
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public URI getResultsUrl() {
        return resultsUrl;
    }

    public void setResultsUrl(URI resultsUrl) {
        this.resultsUrl = resultsUrl;
    }

    public String getStitchingServiceUrl() {
        return stitchingServiceUrl;
    }

    public void setStitchingServiceUrl(String stitchingServiceUrl) {
        this.stitchingServiceUrl = stitchingServiceUrl;
    }
}
