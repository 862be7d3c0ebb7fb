package com.applitools.eyes.android.espresso.visualgrid.service;

import com.applitools.eyes.android.common.JobInfo;
import com.applitools.eyes.android.common.RenderRequest;
import com.applitools.eyes.android.common.network.CompleteListener;
import com.applitools.eyes.android.common.network.RestClient;

import java.util.ArrayList;
import java.util.List;

public class JobInfoService extends EyesService<JobInfoServiceInput, JobInfoServiceOutput> {

    public JobInfoService(RestClient restClient) {
        super(restClient);
    }

    @Override
    public void handleInput() {

        // Unlike the other services, all pending inputs go out together in one batched request.
        if(inputQueue.isEmpty()){
            return;
        }

        inProgressQueue.addAll(inputQueue);
        inputQueue.clear();

        final ArrayList<RenderRequest> requestFormatInfos = new ArrayList<>();
        // Test ids are captured now so onError can report every input in the batch after
        // inProgressQueue is cleared.
        final  ArrayList<String> inProgressTestIds = new ArrayList<>();

        for (JobInfoServiceInput input : inProgressQueue) {
            inProgressTestIds.add(input.testId);
            requestFormatInfos.add(new RenderRequest(input.deviceInfo));
        }

        restClient.getJobInfo(requestFormatInfos, new CompleteListener<List<JobInfo>>() {
            @Override
            public void onSuccess(List<JobInfo> result) {
                if(result != null){
                    // Each job info goes to the first input whose device name equals the returned
                    // device info. An input with no match gets neither an output nor an error.
                    for (JobInfo jobInfo : result) {
                        for (JobInfoServiceInput input : inProgressQueue) {
                            if(input.deviceInfo.getDeviceName().equals(jobInfo.getEyesEnvironment().getDeviceInfo())){
                                outputQueue.add(new JobInfoServiceOutput(jobInfo.getEyesEnvironment(), input.testId));
                                break;
                            }
                        }
                    }
                    // Clears every in-progress input once the results are walked, whether or not
                    // it was matched.
                    inProgressQueue.clear();
                }else{
                    onError(inProgressTestIds);

                }
            }

            @Override
            public void onFail(String error) {
                onError(inProgressTestIds);
            }
        });
    }

    /**
     * Adds one error per test id in the failed batch, then empties inProgressQueue.
     */
    private void onError(ArrayList<String> inProgressTestIds) {

        for (String testId : inProgressTestIds) {
            JobInfoServiceOutput output = new JobInfoServiceOutput(null, testId);
            output.error = "Failed to get job info";
            errorQueue.add(output);
        }
        inProgressQueue.clear();
    }

    @Override
    public List<JobInfoServiceOutput> handleOutput() {
        List<JobInfoServiceOutput> result = null;
        // Locking outputQueue makes copy then clear one step. Successes are listed before errors.
        synchronized (outputQueue){
            result = new ArrayList<>(outputQueue);
            outputQueue.clear();
            result.addAll(errorQueue);
            errorQueue.clear();
        }
        return result;
    }
}
