package com.applitools.eyes.android.common.network;

import com.applitools.eyes.android.common.MatchData;
import com.applitools.eyes.android.common.MatchResult;
import com.applitools.eyes.android.common.MatchWindowData;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The service interface to compare checkpoint images with existing scenario baseline.
 */
interface MatchService {

    /**
     * Performs a screenshot-matching
     *
     * @param sessionId the id of the session in which the test window is being run
     * @param apiKey    the API key being used for accessing the Eyes Server
     * @param data      the data to send the server
     * @return the result of the matching request
     */
    @POST("/api/sessions/running/{session_id}.json")
    Call<MatchResult> matchWindow(@Path("session_id") String sessionId,
                                  @Query("apiKey") String apiKey,
                                  @Body MatchData data);

    /**
     * Performs a screenshot-matching
     *
     * @param sessionId       the id of the session in which the test window is being run
     * @param apiKey          the API key being used for accessing the Eyes Server
     * @param matchWindowData the data to send the server
     * @return the result of the matching request
     */
    @POST("/api/sessions/running/{session_id}.json")
    Call<MatchResult> matchWindow(@Path("session_id") String sessionId,
                                  @Query("apiKey") String apiKey,
                                  @Body MatchWindowData matchWindowData);
}
