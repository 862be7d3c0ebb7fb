/*
 * JSON bean for a render's status, filled by Jackson through the setters with unknown fields
 * ignored; two helper methods classify the status string.
 */
package com.applitools.eyes.android.common;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RenderStatusResponse {
    private String renderId;
    private String status;
    private String imageLocation;
    private String error;

    public String getRenderId() {
        return renderId;
    }

    public void setRenderId(String renderId) {
        this.renderId = renderId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getImageLocation() {
        return imageLocation;
    }

    public void setImageLocation(String imageLocation) {
        this.imageLocation = imageLocation;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    /**
     * Counts as rendered only when the status ends with "rendered" and a non-empty image location
     * is present. The status must be non-null, because both helpers call endsWith on it.
     */
    public boolean isRendered() {
        return status.endsWith("rendered") && imageLocation != null && !imageLocation.isEmpty();
    }

    /**
     * Matches any status that ends in "error", whatever comes before it.
     */
    public boolean isRenderError() {
        return status.endsWith("error");
    }
}
