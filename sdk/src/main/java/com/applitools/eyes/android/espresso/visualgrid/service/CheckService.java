/*
 * Sends queued match requests to the server and collects their results. handleInput drains
 * inputQueue, moves each input to inProgressQueue and makes one matchWindow call per input. Each
 * callback adds a CheckServiceOutput to outputQueue, or an error output to errorQueue on a null
 * result or failure, and then removes the input from inProgressQueue. handleOutput later hands
 * over both result queues and empties them.
 */
package com.applitools.eyes.android.espresso.visualgrid.service;

import com.applitools.eyes.android.common.MatchResult;
import com.applitools.eyes.android.common.network.CompleteListener;
import com.applitools.eyes.android.common.network.RestClient;

import java.util.ArrayList;
import java.util.List;

public class CheckService extends EyesService<CheckServiceInput, CheckServiceOutput> {

    public CheckService(RestClient restClient) {
        super(restClient);
    }

    @Override
    public void handleInput() {

        while (!inputQueue.isEmpty()){
            // Reading the head and then removing it sends inputs in the order they were added.
            final CheckServiceInput input = inputQueue.get(0);
            inputQueue.remove(0);
            // The input is marked in progress before the call, so isPendingTasks stays true until
            // its callback finishes.
            inProgressQueue.add(input);

            restClient.matchWindow(input.session, input.matchWindowData, new CompleteListener<MatchResult>() {
                @Override
                public void onSuccess(MatchResult result) {
                    // A null result is handled the same way as onFail.
                    if(result != null){
                        CheckServiceOutput output = new CheckServiceOutput(result, input.checkId, input.testId);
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
     * The error output has no match result, but it keeps the checkId and testId so the caller can
     * tell which check failed.
     */
    private void  onError(CheckServiceInput input){
        CheckServiceOutput output = new CheckServiceOutput(null, input.checkId, input.testId);
        output.error = "Failed to get match result";
        errorQueue.add(output);
        inProgressQueue.remove(input);
    }

    @Override
    public List<CheckServiceOutput> handleOutput() {
        List<CheckServiceOutput> result;
        // Locking each synchronized list with its own lock makes its copy then clear one step, so
        // an output or error added in between is not lost. Successes come before errors.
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
