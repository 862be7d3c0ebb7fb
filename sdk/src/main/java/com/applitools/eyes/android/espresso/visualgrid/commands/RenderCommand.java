/*
 * Describes one render of a check on a device and hands it to the render service. The
 * RenderRequestInfo is built in the constructor. allResourcesUploaded reports whether both of its
 * hashes are present.
 */
package com.applitools.eyes.android.espresso.visualgrid.commands;

import com.applitools.eyes.android.common.AndroidDeviceInfo;
import com.applitools.eyes.android.common.RenderRequestInfo;
import com.applitools.eyes.android.common.RenderingInfo;
import com.applitools.eyes.android.espresso.visualgrid.service.RenderServiceInput;

public class RenderCommand extends EyesCommand {

    public RenderRequestInfo renderRequestInfo;
    public final String checkId;

    public RenderCommand(
            AndroidDeviceInfo deviceInfo,
            boolean isFullpage,
            RenderingInfo renderingInfo,
            String agentId,
            String checkId,
            String testId) {
        super(Type.Render, testId);
        this.checkId = checkId;
        // The test id goes both to the base class and into the request info.
        this.renderRequestInfo = new RenderRequestInfo(deviceInfo, isFullpage, renderingInfo, agentId, testId);
    }

    public RenderServiceInput dataForService(){
        return new RenderServiceInput(renderRequestInfo, checkId, testId);
    }

    public boolean allResourcesUploaded(){
        // True only when the request info exists and both getVhsSha and getResourceSha return
        // non-null. If either is null, the method returns false.
        return  renderRequestInfo != null && renderRequestInfo.getVhsSha() != null && renderRequestInfo.getResourceSha() != null;
    }
}
