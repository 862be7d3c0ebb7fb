/*
 * Wraps one resource map with its check and test ids for the resource-map upload service. It is
 * Ready at once, since nothing more is required.
 */
package com.applitools.eyes.android.espresso.visualgrid.commands;

import com.applitools.eyes.android.common.ResourceMap;
import com.applitools.eyes.android.espresso.visualgrid.service.ResourceMapUploadInput;

public class ResourceMapUploadCommand extends EyesCommand {
    ResourceMap resourceMap;
    public final String checkId;

    public ResourceMapUploadCommand(String checkId, String testId, ResourceMap resourceMap) {
        super(Type.ResourceMapUpload, testId);
        this.checkId = checkId;
        this.resourceMap = resourceMap;
        this.state = State.Ready;
    }

    public ResourceMapUploadInput dataForService() {

        return new ResourceMapUploadInput(checkId, testId, resourceMap);
    }
}
