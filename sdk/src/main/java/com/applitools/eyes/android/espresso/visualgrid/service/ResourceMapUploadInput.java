/*
 * Carries one resource map and its check id into ResourceMapUploadService, which reads both fields
 * when it uploads the map.
 */
package com.applitools.eyes.android.espresso.visualgrid.service;

import com.applitools.eyes.android.common.ResourceMap;

public class ResourceMapUploadInput extends ServiceInputOutput {

    final ResourceMap resourceMap;
    final String checkId;

    public ResourceMapUploadInput(String checkId, String testId, ResourceMap resourceMap) {
        super(testId);
        this.checkId = checkId;
        this.resourceMap = resourceMap;
    }
}
