/*
 * Pairs a test id and a check id with an upload status. The ids are fixed, while uploadStatus is a
 * public field that holders can overwrite in place.
 */
package com.applitools.eyes.android.espresso.visualgrid;

import com.applitools.eyes.android.common.GridResource;

public class UploadStatusToCheckMapping {

    private final String testId;
    private final String checkId;
    public GridResource.UploadStatus uploadStatus;

    public UploadStatusToCheckMapping(String testId, String checkId, GridResource.UploadStatus uploadStatus) {
        this.testId = testId;
        this.checkId = checkId;
        this.uploadStatus = uploadStatus;
    }

    public String getTestId() {
        return testId;
    }

    public String getCheckId() {
        return checkId;
    }
}
