/*
 * Carries one render request and the check id it belongs to into RenderService; the test id is
 * kept by the shared base class.
 */
package com.applitools.eyes.android.espresso.visualgrid.service;

import com.applitools.eyes.android.common.RenderRequestInfo;

public class RenderServiceInput extends ServiceInputOutput {


    final RenderRequestInfo renderRequestInfo;
    final String checkId;

    public RenderServiceInput(RenderRequestInfo renderRequestInfo, String checkId, String testId) {
        super(testId);
        this.renderRequestInfo = renderRequestInfo;
        this.checkId = checkId;
    }
}
