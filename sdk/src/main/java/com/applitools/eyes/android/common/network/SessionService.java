package com.applitools.eyes.android.common.network;

import com.applitools.eyes.android.common.RunningSession;
import com.applitools.eyes.android.common.SessionStartInfo;
import com.applitools.eyes.android.common.TestResults;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The service interface to run/stop underlying sessions.
 */
interface SessionService {

    /**
     * Starts a test session (aka "running test")
     *
     * @param apiKey    the API key being used for accessing the Eyes Server
     * @param startInfo the test run details
     * @return a RunningSession that represents the started session
     */
    @POST("/api/sessions/running.json")
    Call<RunningSession> startSession(@Query("apiKey") String apiKey,
                                      @Body SessionStartInfo startInfo);

    /**
     * Stops a test session (aka "finishes a running test")
     *
     * @param eyesDate      the value sent in the Eyes-Date header
     * @param sessionId     the id of the running session to stop
     * @param apiKey        the API key being used for accessing the Eyes Server
     * @param aborted       indicates if the session was aborted
     * @param updateBaseline indicates if the baseline should be updated
     * @return the TestResults of the finished session
     */
    @Headers("Eyes-Expect: 202-accepted")
    @DELETE("/api/sessions/running/{session_id}.json")
    Call<TestResults> stopSession(@Header("Eyes-Date") String eyesDate,
                                  @Path("session_id") String sessionId,
                                  @Query("apiKey") String apiKey,
                                  @Query("aborted") String aborted,
                                  @Query("updateBaseline") String updateBaseline);
}
