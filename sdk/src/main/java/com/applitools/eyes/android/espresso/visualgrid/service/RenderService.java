/*
 * Sends each queued render request to the render server through the RestClient and sorts the
 * callback results into a success queue and an error queue, which handleOutput later drains. Each
 * input moves from inputQueue to inProgressQueue before its request is sent, and it leaves
 * inProgressQueue in whichever callback fires. A response counts as a success only when it is
 * non-null and has an image location. Any other response, or a failed call, yields an output with
 * a null image URL and a fixed error message.
 */
package com.applitools.eyes.android.espresso.visualgrid.service;

import com.applitools.eyes.android.common.RenderRequestInfo;
import com.applitools.eyes.android.common.RenderStatusResponse;
import com.applitools.eyes.android.common.network.CompleteListener;
import com.applitools.eyes.android.common.network.RestClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Handling the render requests by sending them to the Visual Grid render server
 */
public class RenderService extends EyesService<RenderServiceInput, RenderServiceOutput> {

    public RenderService(RestClient restClient) {
        super(restClient);

    }

    @Override
    public void handleInput() {
        // Taking index 0 each time handles inputs in the order they were queued, and the loop
        // stops once the queue is empty.
        while (!inputQueue.isEmpty()) {
            final RenderServiceInput renderServiceInput = inputQueue.get(0);
            inputQueue.remove(0);
            RenderRequestInfo renderRequestInfo = renderServiceInput.renderRequestInfo;
            // The input is marked in progress before render is called, so a callback that runs at
            // once can still find it and remove it.
            inProgressQueue.add(renderServiceInput);
            this.restClient.render(renderRequestInfo, new CompleteListener<RenderStatusResponse>() {
                @Override
                public void onSuccess(RenderStatusResponse response) {
                    // A null response and a response without an image location are both handled as
                    // failures.
                    if (response != null && response.getImageLocation() != null) {
                        RenderServiceOutput renderServiceOutput = new RenderServiceOutput(
                                response.getImageLocation(),
                                renderServiceInput.checkId,
                                renderServiceInput.testId,
                                response.getRenderId());
                        outputQueue.add(renderServiceOutput);
                        inProgressQueue.remove(renderServiceInput);
                    } else {
                        onError(renderServiceInput, response);
                    }
                }

                @Override
                public void onFail(String error) {
                    onError(renderServiceInput, null);
                }
            });
        }
    }

    /**
     * The output keeps the render id whenever a response exists. For example, a response with
     * render id "r1" but no image gives imageUrl null, renderId "r1" and the error "Failed to
     * render", while onFail passes null and so gives renderId null.
     */
    private void onError(RenderServiceInput renderServiceInput, RenderStatusResponse renderStatusResponse) {
        String renderId = null;
        if (renderStatusResponse != null) {
            renderId = renderStatusResponse.getRenderId();
        }
        RenderServiceOutput renderServiceOutput = new RenderServiceOutput(
                null,
                renderServiceInput.checkId,
                renderServiceInput.testId,
                renderId);
        renderServiceOutput.error = "Failed to render";
        errorQueue.add(renderServiceOutput);
        inProgressQueue.remove(renderServiceInput);
    }

    @Override
    public List<RenderServiceOutput> handleOutput() {
        List<RenderServiceOutput> results;
        // Each queue is copied and then cleared while its lock is held. The returned list puts
        // successes before errors.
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
