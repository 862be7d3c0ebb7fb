/*
 * Uploads each queued resource map through the RestClient and produces one output per input,
 * holding either the returned SHA or an error message. Each input moves from inputQueue to
 * inProgressQueue before its upload and leaves it in whichever callback fires. handleOutput
 * returns and empties both result queues, successes first.
 */
package com.applitools.eyes.android.espresso.visualgrid.service;

import com.applitools.eyes.android.common.ResourceMap;
import com.applitools.eyes.android.common.network.CompleteListener;
import com.applitools.eyes.android.common.network.RestClient;

import java.util.ArrayList;
import java.util.List;

public class ResourceMapUploadService extends EyesService<ResourceMapUploadInput, ResourceMapUploadOutput> {

    public ResourceMapUploadService(RestClient restClient) {
        super(restClient);
    }

    @Override
    public void handleInput() {
        while (!inputQueue.isEmpty()) {
            final ResourceMapUploadInput input = inputQueue.get(0);
            inputQueue.remove(0);
            // The input is added to inProgressQueue before the upload starts, so a callback that
            // runs at once can still remove it.
            inProgressQueue.add(input);
            ResourceMap resourceMap = input.resourceMap;
            restClient.uploadResourceMap(resourceMap, new CompleteListener<String>() {
                @Override
                public void onSuccess(String sha) {
                    ResourceMapUploadOutput output = new ResourceMapUploadOutput(input.checkId, input.testId);
                    output.resourceMapSha = sha;
                    outputQueue.add(output);
                    inProgressQueue.remove(input);
                }

                @Override
                public void onFail(String error) {
                    // The client's error text is not kept; every failed upload gets this same
                    // message.
                    ResourceMapUploadOutput resourceMapUploadOutput = new ResourceMapUploadOutput(input.checkId,input.testId);
                    resourceMapUploadOutput.error = "Resource map was not uploaded";
                    errorQueue.add(resourceMapUploadOutput);
                    inProgressQueue.remove(input);
                }
            });
        }
    }

    @Override
    public List<ResourceMapUploadOutput> handleOutput() {
        List<ResourceMapUploadOutput> results;
        // The output queue is copied and cleared under its own lock, then the error queue under
        // its lock, so each returned batch lists successes before errors.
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
