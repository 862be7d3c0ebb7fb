/*
 * Starts test sessions on the server and collects the running sessions. handleInput drains
 * inputQueue in order, records each input in inProgressQueue and makes one startSessionAsync call
 * per input. The callback adds an OpenServiceOutput holding the session to outputQueue, or an
 * error output when the result is null or the call fails. It then clears the input from
 * inProgressQueue.
 */
package com.applitools.eyes.android.espresso.visualgrid.service;

import com.applitools.eyes.android.common.RunningSession;
import com.applitools.eyes.android.common.network.CompleteListener;
import com.applitools.eyes.android.common.network.RestClient;

import java.util.ArrayList;
import java.util.List;

public class OpenService extends EyesService<OpenServiceInput, OpenServiceOutput> {


    public OpenService(RestClient restClient) {
        super(restClient);
    }

    @Override
    public void handleInput() {

        while (!inputQueue.isEmpty()){
            final OpenServiceInput nextInput = inputQueue.get(0);
            // The input is added to inProgressQueue before it leaves inputQueue, so isPendingTasks
            // never finds it missing from both queues.
            inProgressQueue.add(nextInput);
            inputQueue.remove(0);

            restClient.startSessionAsync(nextInput.sessionStartInfo, new CompleteListener<RunningSession>() {
                @Override
                public void onSuccess(RunningSession result) {
                    // A null session is handled like a failed call.
                    if(result != null){
                        OpenServiceOutput output = new OpenServiceOutput(result, nextInput.testId);
                        outputQueue.add(output);
                        inProgressQueue.remove(nextInput);
                    }else{
                        onError(nextInput);
                    }
                }

                @Override
                public void onFail(String error) {
                    onError(nextInput);
                }
            });

        }

    }

    /**
     * Uses the constructor without a session, so runningSession stays null on the error output.
     */
    private void onError(OpenServiceInput nextInput) {
        OpenServiceOutput output = new OpenServiceOutput(nextInput.testId);
        output.error = "Failed to get running session";
        errorQueue.add(output);
        inProgressQueue.remove(nextInput);
    }

    @Override
    public List<OpenServiceOutput> handleOutput() {
        List<OpenServiceOutput> result = null;
        // Locking each queue makes its copy then clear one step. Successes are listed before errors.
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
