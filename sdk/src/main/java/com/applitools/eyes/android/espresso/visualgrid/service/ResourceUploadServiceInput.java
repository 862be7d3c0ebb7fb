/*
 * Carries one grid resource and its check id into ResourceUploadService. The constructor takes the
 * test id first, then the resource, then the check id.
 */
package com.applitools.eyes.android.espresso.visualgrid.service;

import com.applitools.eyes.android.common.GridResource;

public class ResourceUploadServiceInput extends ServiceInputOutput {

    final GridResource gridResource;
    final String testId;
    final String checkId;

    public ResourceUploadServiceInput(String testId, GridResource gridResource, String checkId) {
        super(testId);
        this.gridResource = gridResource;
        this.testId = testId;
        this.checkId = checkId;
    }
}
