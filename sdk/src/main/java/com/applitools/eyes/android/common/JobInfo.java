/*
 * JSON bean that pairs a renderer name with the environment it runs in. The empty constructor and
 * the setters let Jackson fill it, and unknown properties are ignored.
 */
package com.applitools.eyes.android.common;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JobInfo {
    private String renderer;
    private AppEnvironment eyesEnvironment;

    public JobInfo() {
    }

    public String getRenderer() {
        return renderer;
    }

    public void setRenderer(String renderer) {
        this.renderer = renderer;
    }

    public AppEnvironment getEyesEnvironment() {
        return eyesEnvironment;
    }

    public void setEyesEnvironment(AppEnvironment eyesEnvironment) {
        this.eyesEnvironment = eyesEnvironment;
    }
}
