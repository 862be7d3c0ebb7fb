/*
 * Wraps one grid resource for upload, tagged with its check and test ids. It is Ready from
 * construction.
 */
package com.applitools.eyes.android.espresso.visualgrid.commands;

import com.applitools.eyes.android.common.GridResource;
import com.applitools.eyes.android.espresso.visualgrid.service.ResourceUploadServiceInput;

public class ResourceUploadCommand extends EyesCommand {

    GridResource gridResource;
    public final String checkId;

    public ResourceUploadCommand(GridResource gridResource, String checkId, String testId) {
        super(Type.ResourceUpload, testId);
        this.gridResource = gridResource;
        this.checkId = checkId;
        this.state = State.Ready;
    }

    public ResourceUploadServiceInput dataForService(){
        return new ResourceUploadServiceInput(testId, gridResource, checkId);
    }

    /**
     * Drops the resource reference. A dataForService call made afterwards hands a null resource to
     * the service input.
     */
    public void removeResource(){
        this.gridResource = null;
    }
}
