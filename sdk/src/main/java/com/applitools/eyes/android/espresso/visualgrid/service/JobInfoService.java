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

        // Only the inputs taken now make up this batch; an earlier batch may still await its answer.
        final List<JobInfoServiceInput> batch = new ArrayList<>(inputQueue);
        inProgressQueue.addAll(batch);
        inputQueue.clear();

        final ArrayList<RenderRequest> requestFormatInfos = new ArrayList<>();

        for (JobInfoServiceInput input : batch) {
            requestFormatInfos.add(new RenderRequest(input.deviceInfo));
        }

        restClient.getJobInfo(requestFormatInfos, new CompleteListener<List<JobInfo>>() {
            @Override
            public void onSuccess(List<JobInfo> result) {
                if(result != null){
                    // Each job info goes to the first input of the batch not yet served whose device
                    // name equals the returned device info. An input with no match gets neither an
                    // output nor an error.
                    List<JobInfoServiceInput> unserved = new ArrayList<>(batch);
                    for (JobInfo jobInfo : result) {
                        for (JobInfoServiceInput input : unserved) {
                            if(input.deviceInfo.getDeviceName().equals(jobInfo.getEyesEnvironment().getDeviceInfo())){
                                outputQueue.add(new JobInfoServiceOutput(jobInfo.getEyesEnvironment(), input.testId));
                                unserved.remove(input);
                                break;
                            }
                        }
                    }
                    // Clears every in-progress input of the batch once the results are walked,
                    // whether or not it was matched.
                    inProgressQueue.removeAll(batch);
                }else{
                    onError(batch);

                }
            }

            @Override
            public void onFail(String error) {
                onError(batch);
            }
        });
    }

    /**
     * Adds one error per input in the failed batch, then takes the batch out of inProgressQueue.
     */
    private void onError(List<JobInfoServiceInput> batch) {

        for (JobInfoServiceInput input : batch) {
            JobInfoServiceOutput output = new JobInfoServiceOutput(null, input.testId);
            output.error = "Failed to get job info";
            errorQueue.add(output);
        }
        inProgressQueue.removeAll(batch);
    }

    @Override
    public List<JobInfoServiceOutput> handleOutput() {
        List<JobInfoServiceOutput> result = null;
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
