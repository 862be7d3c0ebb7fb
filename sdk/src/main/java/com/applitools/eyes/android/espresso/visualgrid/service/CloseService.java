/*
 * Ends running sessions on the server and collects their test results. handleInput takes inputs in
 * order, moves each to inProgressQueue and calls stopSession with its aborted and save flags. The
 * callback adds a CloseServiceOutput to outputQueue, or an error output when the result is null or
 * the call fails, and then clears the input from inProgressQueue. handleOutput returns everything
 * gathered and empties both queues.
 */
package com.applitools.eyes.android.espresso.visualgrid.service;

import com.applitools.eyes.android.common.TestResults;
import com.applitools.eyes.android.common.network.CompleteListener;
import com.applitools.eyes.android.common.network.RestClient;

import java.util.ArrayList;
import java.util.List;

public class CloseService extends EyesService<CloseServiceInput, CloseServiceOutput> {
    public CloseService(RestClient restClient) {
        super(restClient);
    }

    @Override
    public void handleInput() {

        while (!inputQueue.isEmpty()){
            final CloseServiceInput input = inputQueue.get(0);
            inputQueue.remove(0);
            // Kept in progress until its callback runs, so isPendingTasks reports work while the
            // call is open.
            inProgressQueue.add(input);
            restClient.stopSession(input.session, input.isAborted, input.save, new CompleteListener<TestResults>() {
                @Override
                public void onSuccess(TestResults result) {
                    // A null result is treated the same as a failed call.
                    if(result != null){
                        CloseServiceOutput output = new CloseServiceOutput(result, input.testId);
                        outputQueue.add(output);
                        inProgressQueue.remove(input);
                    }else {
                        onError(input);
                    }
                }

                @Override
                public void onFail(String error) {
                    onError(input);
                }
            });
        }
    }

    /**
     * The error output carries no test results, only the test id and an error text.
     */
    private void onError(CloseServiceInput input){
        CloseServiceOutput output =new CloseServiceOutput(null, input.testId);
        output.error = "Failed to get test results";
        errorQueue.add(output);
        inProgressQueue.remove(input);
    }

    @Override
    public List<CloseServiceOutput> handleOutput() {
        List<CloseServiceOutput> result;
        // Locking each queue makes its copy then clear one step. Successes are listed before errors,
        // and both queues are left empty.
        synchronized (outputQueue){
            result = new ArrayList<>(outputQueue);
            outputQueue.clear();
            synchronized (errorQueue) {
                result.addAll(errorQueue);
                errorQueue.clear();
            }
        }
        return result;
    }
}
