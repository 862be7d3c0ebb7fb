/*
 * Uploads each queued grid resource through the RestClient and produces one output per input,
 * holding either the returned SHA or an error message. Each input moves from inputQueue to
 * inProgressQueue before its upload and leaves it in either callback. A null SHA counts as a
 * failure. handleOutput drains both result queues into one list.
 */
package com.applitools.eyes.android.espresso.visualgrid.service;

import com.applitools.eyes.android.common.GridResource;
import com.applitools.eyes.android.common.network.CompleteListener;
import com.applitools.eyes.android.common.network.RestClient;

import java.util.ArrayList;
import java.util.List;

public class ResourceUploadService extends EyesService<ResourceUploadServiceInput, ResourceUploadServiceOutput> {

    public ResourceUploadService(RestClient restClient) {
        super(restClient);
    }

    @Override
    public void handleInput() {

        while (!inputQueue.isEmpty()) {
            final ResourceUploadServiceInput input = inputQueue.get(0);
            inputQueue.remove(0);
            GridResource gridResource = input.gridResource;
            // The input is tracked as in progress before the upload starts, so a callback that
            // runs at once can still remove it.
            inProgressQueue.add(input);
            restClient.uploadGridResources(gridResource, new CompleteListener<String>() {
                @Override
                public void onSuccess(String vhsSha) {
                    // A successful call that returns a null SHA is routed to onError with a fixed
                    // message.
                    if (vhsSha != null) {
                        ResourceUploadServiceOutput output = new ResourceUploadServiceOutput(input.checkId, input.testId);
                        output.vhsSha = vhsSha;
                        outputQueue.add(output);
                        inProgressQueue.remove(input);
                    } else {
                        onError(input, "Resource was not uploaded");
                    }
                }

                @Override
                public void onFail(String error) {
                    // Unlike the null-SHA case, the client's own error text is passed through
                    // unchanged.
                    onError(input, error);
                }
            });
        }

    }

    /**
     * Both failure paths use this method: it records the error on a new output and takes the input
     * out of inProgressQueue.
     */
    private void onError(ResourceUploadServiceInput input, String error) {
        ResourceUploadServiceOutput output = new ResourceUploadServiceOutput(input.checkId, input.testId);
        output.error = error;
        errorQueue.add(output);
        inProgressQueue.remove(input);
    }

    @Override
    public List<ResourceUploadServiceOutput> handleOutput() {
        List<ResourceUploadServiceOutput> results;
        // The returned list holds successes first, then errors, and both queues are empty
        // afterwards.
        synchronized (outputQueue) {
            results = new ArrayList<>(outputQueue);
            outputQueue.clear();
            synchronized (errorQueue) {
                results.addAll(errorQueue);
                errorQueue.clear();
            }
        }
        return results;
    }

}
