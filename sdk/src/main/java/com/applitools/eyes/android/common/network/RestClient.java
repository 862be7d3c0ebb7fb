/*
 * Sends JSON and binary HTTP requests to a visual testing server and its rendering service: it
 * starts and stops sessions, matches screenshots, closes batches, uploads images and grid
 * resources, and asks for renders. Most JSON calls go through makeRequest, which opens each
 * attempt with getConnection and retries up to three times. It then hands the answer to
 * checkStatus, which polls a 202 Location with longRequest and settles a 201 Location with
 * deleteLongRequest. The client holds shared state: server URL, API key, agent id and proxy
 * settings, plus rendering info cached by getRenderingInfo. getJobInfo, uploadGridResources,
 * uploadResourceMap and render read that cached service URL and token, so getRenderingInfo must
 * succeed first. Many calls run on a new thread and report through CompleteListener, while the
 * synchronous variants join that thread and collect the result.
 */
package com.applitools.eyes.android.common.network;

import com.applitools.eyes.android.common.AbstractProxySettings;
import com.applitools.eyes.android.common.AppOutput;
import com.applitools.eyes.android.common.GridResource;
import com.applitools.eyes.android.common.JobInfo;
import com.applitools.eyes.android.common.MatchData;
import com.applitools.eyes.android.common.MatchResult;
import com.applitools.eyes.android.common.MatchWindowData;
import com.applitools.eyes.android.common.RenderRequest;
import com.applitools.eyes.android.common.RenderRequestInfo;
import com.applitools.eyes.android.common.RenderStatusResponse;
import com.applitools.eyes.android.common.RenderingInfo;
import com.applitools.eyes.android.common.ResourceMap;
import com.applitools.eyes.android.common.RunningSession;
import com.applitools.eyes.android.common.SessionStartInfo;
import com.applitools.eyes.android.common.SessionStartInfoBody;
import com.applitools.eyes.android.common.TestResults;
import com.applitools.eyes.android.common.exceptions.EyesException;
import com.applitools.eyes.android.common.logger.Logger;
import com.applitools.eyes.android.common.metadata.SessionResults;
import com.applitools.eyes.android.common.utils.ArgumentGuard;
import com.applitools.eyes.android.common.utils.GeneralUtils;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;

/*
    A client to handling communication with Eyes services
 */
public class RestClient {

    /**
     * Counts attempts, not extra retries: each retry loop increments before sending, so a request
     * is tried at most three times in all.
     */
    private static final int MAX_RETRY_COUNT = 3;
    /**
     * Together with the next two constants this drives calculateLongRequestDelay. Polls 1 to 5
     * wait 500 ms, and from poll 6 on the formula gives 500 * 2^6 = 32000, which is capped to 5000
     * ms.
     */
    private static final int LONG_REQUEST_INITIAL_DELAY_MS = 500;
    private static final int MAX_LONG_REQUEST_DELAY_MS = 5000;
    private static final double LONG_REQUEST_DELAY_MULTIPLICATIVE_INCREASE_FACTOR = 2.0;
    /**
     * Both timeouts are in milliseconds and are set by getConnection on every connection. A read
     * that exceeds them raises SocketTimeoutException, which the retry loops log and then try
     * again.
     */
    private static final int CONNECTION_TIMEOUT = 30000;
    private static final int READ_TIMEOUT = 30000;
    /**
     * One hour (3,600,000 ms), measured from the first status poll of a render. After that
     * renderStatusLoop stops polling and yields null.
     */
    private static final long RENDER_POLLING_TIMEOUT_MILLIS = 1000 * 60 * 60;

    /**
     * Stays null until setApiKey is called, and getApiKey then falls back to a resource property
     * on every call.
     */
    private String mApiKey;
    private URI mServerUrl;
    private ObjectMapper mObjectMapper;
    private Logger mLogger;
    /**
     * Sent as the x-applitools-eyes-client header on every request. It stays null until setAgentId
     * is called.
     */
    private String mAgentId;
    /**
     * A null value makes getConnection open direct connections.
     */
    private AbstractProxySettings mProxySettings = null;
    /**
     * Filled by the first successful getRenderingInfo and reused afterwards. setServerUrl does not
     * reset it.
     */
    private RenderingInfo mRenderingInfo = null;

    /**
     * Reading is lenient: property and enum names match regardless of case, and unknown fields are
     * ignored. ESCAPE_NON_ASCII makes every serialized body pure ASCII. makeRequest relies on this
     * because DataOutputStream.writeBytes keeps only the low byte of each char, and
     * uploadResourceMap relies on it to hash the same bytes it sends.
     */
    public RestClient(URI serverUrl, Logger logger) {
        mServerUrl = serverUrl;
        mObjectMapper = new ObjectMapper();
        mObjectMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
        mObjectMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS, true);
        mObjectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mObjectMapper.getFactory().configure(JsonGenerator.Feature.ESCAPE_NON_ASCII, true);
        mLogger = logger;
    }

    public void setAgentId(String agentId) {
        mAgentId = agentId;
    }

    public void setProxySettings(AbstractProxySettings proxySettings) {
        mProxySettings = proxySettings;
    }

    public URI getServerUrl() {
        return mServerUrl;
    }

    public void setServerUrl(URI serverUrl) {
        mServerUrl = serverUrl;
    }

    public String getApiKey() {
        return mApiKey != null ? mApiKey : GeneralUtils.getResourceProperty("APPLITOOLS_API_KEY");
    }

    /**
     * A non-null key overrides the property fallback for the rest of this client's life. There is
     * no call that clears it again.
     */
    public void setApiKey(String apiKey) {
        ArgumentGuard.notNull(apiKey, "apiKey");

        mApiKey = apiKey;
    }

    /**
     * Posts the serialized SessionStartInfoBody to /api/sessions/running with the key in the query
     * string and returns the parsed session. An unauthorized key and any failed request surface as
     * EyesException.
     */
    public RunningSession startSession(SessionStartInfo sessionStartInfo) throws EyesException {
        ArgumentGuard.notNull(sessionStartInfo, "sessionStartInfo");

        RunningSession runningSession = null;

        try {
            String url = new StringBuilder().append(mServerUrl.toString())
                    .append("/api/sessions/running")
                    .append("?apiKey=")
                    .append(getApiKey())
                    .toString();

            SessionStartInfoBody body = new SessionStartInfoBody(sessionStartInfo);
            ResponseObject responseObject =
                    makeRequest(url, mObjectMapper.writeValueAsString(body), "POST", null);

            // A 401 arrives here because makeRequest records the status of the failed attempt, and
            // an error answer has no Location for checkStatus to follow.
            if (responseObject.getCode() == 401) {
                throw new EyesException("Failed to connect to server. Please check your APPLITOOLS_API_KEY");
            }

            // The body is parsed before the success check. An empty or non-JSON body therefore
            // makes readValue throw an IOException, which is reported by the catch below as a
            // connection failure.
            runningSession = mObjectMapper.readValue(responseObject.getMessage(), RunningSession.class);

            if (!responseObject.isSuccessful()) {
                throw new EyesException(responseObject.getMessage());
            } else {
                // A server-sent isNew flag wins. Without one, 201 Created marks the session as
                // new: code 201 gives true and code 200 gives false.
                runningSession.setIsNewSession(runningSession.getIsNew() != null ? runningSession.getIsNew() : responseObject.getCode() == 201);
            }

        } catch (IOException | InterruptedException e) {
            throw new EyesException("Failed to connect to server ", e);
        }
        return runningSession;
    }

    /**
     * Builds the session results URL from the test's API URLs and appends the key, a JSON format
     * flag and the test's secret token. maskSecrets hides both secret values when the URL is
     * logged.
     */
    public SessionResults getSessionResults(TestResults testResults) {
        return getSessionResults(testResults.getApiUrls().getSession() + "?apiKey=" + getApiKey() + "&format=json&AccessToken=" + testResults.getSecretToken());
    }

    /**
     * An EyesException is rethrown unchanged so the status message survives. Any other failure,
     * including a parse error, is wrapped with a generic message.
     */
    public SessionResults getSessionResults(String url) {
        try {
            mLogger.log("Retrieving session results for url:\n" + maskSecrets(url));

            ResponseObject responseObject =
                    makeRequest(url, null, "GET", null);

            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
            objectMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS, true);
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            if (!responseObject.isSuccessful()) {
                throw new EyesException("Connectivity problem: " + responseObject.getCode());
            }

            return objectMapper.readValue(responseObject.getMessage(), SessionResults.class);

        } catch (EyesException eyesException) {
            throw eyesException;

        } catch (Exception e) {
            throw new EyesException("Unable to get session results", e);

        }
    }

    /**
     * Runs startSession on a fresh single-thread executor. The listener is called on that worker
     * thread, with onSuccess and the session or onFail and only the exception's message.
     */
    public void startSessionAsync(final SessionStartInfo sessionStartInfo, final CompleteListener<RunningSession> completeListener) {
        ArgumentGuard.notNull(sessionStartInfo, "sessionStartInfo");
        ArgumentGuard.notNull(completeListener, "completeListener");

        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {

                try {
                    RunningSession runningSession = startSession(sessionStartInfo);
                    completeListener.onSuccess(runningSession);
                } catch (Exception e) {
                    completeListener.onFail(e.getMessage());
                }

            }
        });
    }

    /**
     * Blocks until the DELETE finishes. Because onFail leaves the slot empty, a failed stop
     * returns null instead of throwing.
     */
    public TestResults stopSession(RunningSession runningSession, boolean isAborted, boolean save) throws EyesException {
        // A one-element array lets the anonymous listener hand its value back, since a captured
        // local cannot be reassigned.
        final TestResults[] result = new TestResults[1];

        CompleteListener<TestResults> completeListener = new CompleteListener<TestResults>() {
            @Override
            public void onSuccess(TestResults testResults) {
                result[0] = testResults;
            }

            @Override
            public void onFail(String errorMessage) {
                // DO NOTHING

            }
        };

        stopSession(runningSession, isAborted, save, completeListener, true);
        return result[0];
    }

    public void stopSession(RunningSession runningSession, boolean isAborted, boolean save, final CompleteListener<TestResults> completeListener) throws EyesException {
        stopSession(runningSession, isAborted, save, completeListener, false);
    }

    /**
     * Sends DELETE /api/sessions/running/{id} with the aborted and updateBaseline flags. It copies
     * the session URL and new-session flag from runningSession into the results. With
     * waitForFinish false it returns right after starting the thread.
     */
    private void stopSession(final RunningSession runningSession, final boolean isAborted, final boolean save, final CompleteListener<TestResults> completeListener, boolean waitForFinish) throws EyesException {
        ArgumentGuard.notNull(runningSession, "runningSession");

        try {
            Thread thread = new Thread(() -> {

                try {
                    String url = mServerUrl.toString() + "/api/sessions/running/{session_id}".replace("{session_id}", runningSession.getId()) +
                            "?apiKey=" + getApiKey() +
                            "&aborted=" + isAborted +
                            "&updateBaseline=" + save;

                    ResponseObject responseObject =
                            makeRequest(url, null, "DELETE", null);

                    TestResults result = mObjectMapper.readValue(responseObject.getMessage(), TestResults.class);
                    result.setUrl(runningSession.getUrl());
                    result.setNew(runningSession.getIsNewSession());

                    completeListener.onSuccess(result);

                } catch (IOException | InterruptedException e) {
                    completeListener.onFail("Stop session failed: " + e.getMessage());
                }
            });
            thread.start();

            // If the join is interrupted, the EyesException thrown here is caught by the outer
            // catch and turned into onFail. The synchronous stopSession then returns null.
            if (waitForFinish) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    throw new EyesException("", e);
                }
            }
        } catch (EyesException e) {
            completeListener.onFail(e.getMessage());
        }
    }

    /**
     * Uploads the screenshot on the caller's thread, then posts the match on a worker thread and
     * waits for it. A network failure is stored in failure and thrown here after the join. An
     * interrupted join is only printed, so the result may then be null.
     */
    public MatchResult matchWindow(final RunningSession runningSession, final MatchData matchData) throws EyesException {
        ArgumentGuard.notNull(runningSession, "runningSession");
        ArgumentGuard.notNull(matchData, "data");

        // May call getRenderingInfo and upload the image; a failure there is thrown straight to
        // the caller before any match request is sent.
        tryToUploadImage(matchData.getAppOutput());

        final MatchResult[] result = new MatchResult[1];
        // A failure on the worker thread is thrown to the caller once the thread has ended.
        final EyesException[] failure = new EyesException[1];

        Thread thread = new Thread(() -> {

            try {
                String url = mServerUrl.toString() + "/api/sessions/running/{session_id}".replace("{session_id}", runningSession.getId()) +
                        "?apiKey=" + getApiKey();

                ResponseObject responseObject = makeRequest(url, mObjectMapper.writeValueAsString(matchData), "POST", null);

                result[0] = mObjectMapper.readValue(responseObject.getMessage(), MatchResult.class);

            } catch (IOException | InterruptedException e) {
                failure[0] = new EyesException("Match window failed: ", e);
            }
        });
        thread.start();

        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (failure[0] != null) {
            throw failure[0];
        }
        return result[0];
    }

    /**
     * Synchronous form: it waits for the worker, and because onFail does nothing, a failed match
     * returns null.
     */
    public MatchResult matchWindow(RunningSession runningSession, MatchWindowData matchWindowData) throws EyesException {

        final MatchResult[] result = new MatchResult[1];

        CompleteListener<MatchResult> completeListener = new CompleteListener<MatchResult>() {
            @Override
            public void onSuccess(MatchResult matchResult) {
                result[0] = matchResult;
            }

            @Override
            public void onFail(String errorMessage) {
                //DO NOTHING
            }
        };

        matchWindow(runningSession, matchWindowData, completeListener, true);

        return result[0];
    }

    /*
        Match screen to expected screen.
     */
    public void matchWindow(final RunningSession runningSession, final MatchWindowData matchWindowData, final CompleteListener<MatchResult> completeListener) throws EyesException {
        matchWindow(runningSession, matchWindowData, completeListener, false);
    }

    /**
     * Unlike the MatchData overload, the image upload sits inside the try. An EyesException from
     * the upload is therefore reported through onFail and not thrown to the caller.
     */
    private void matchWindow(final RunningSession runningSession, final MatchWindowData matchWindowData,
                            final CompleteListener<MatchResult> completeListener, boolean waitForFinish) throws EyesException {
        ArgumentGuard.notNull(runningSession, "runningSession");
        ArgumentGuard.notNull(matchWindowData, "data");

        try {
            tryToUploadImage(matchWindowData.getAppOutput());

            Thread thread = new Thread(() -> {

                try {
                    String url = mServerUrl.toString() + "/api/sessions/running/{session_id}".replace("{session_id}", runningSession.getId()) +
                            "?apiKey=" + getApiKey();

                    ResponseObject responseObject = makeRequest(url, mObjectMapper.writeValueAsString(matchWindowData), "POST", null);

                    MatchResult matchResult = mObjectMapper.readValue(responseObject.getMessage(), MatchResult.class);
                    completeListener.onSuccess(matchResult);

                } catch (IOException | InterruptedException e) {
                    completeListener.onFail("Match window failed: " + e.getMessage());
                }
            });
            thread.start();

            if (waitForFinish) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    throw new EyesException("", e);
                }
            }
        } catch (EyesException e) {
            completeListener.onFail(e.getMessage());
        }
    }

    /**
     * The opt-out property is checked before the null check, so with it set to true even a null
     * batchId returns quietly.
     */
    public void closeBatch(final String batchId) {
        if ("true".equalsIgnoreCase(GeneralUtils.getResourceProperty("APPLITOOLS_DONT_CLOSE_BATCHES"))) {
            mLogger.log("APPLITOOLS_DONT_CLOSE_BATCHES environment variable set to true. closeBatch Doing nothing.");
            return;
        }

        ArgumentGuard.notNull(batchId, "batchId");
        mLogger.verbose("closeBatch called with " + batchId);

        // The caller waits for this worker. An exception thrown inside the worker ends only that
        // thread, so closeBatch returns normally when the request fails.
        Thread thread = new Thread(() -> {

            try {
                String url = mServerUrl.toString() + "/api/sessions/batches/{batch_id}/close/bypointerid".replace("{batch_id}", batchId) +
                        "?apiKey=" + getApiKey();

                ResponseObject responseObject = makeRequest(url, null, "DELETE", null);

                mLogger.verbose("delete batch is done with " + responseObject.getCode() + " status");

            } catch (IOException | InterruptedException e) {
                throw new EyesException("Close batch failed: ", e);
            }
        });
        thread.start();

        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when the output has no screenshot URL yet and the rendering info supplies a
     * results URL. Otherwise it does nothing and the output keeps just its bytes.
     */
    private void tryToUploadImage(AppOutput appOutput) {
        if (appOutput.getScreenshotUrl() == null) {
            RenderingInfo renderingInfo = getRenderingInfo();
            if (renderingInfo != null && renderingInfo.getResultsUrl() != null) {
                byte[] arrayScreenshot = appOutput.getScreenshotBytes();
                String imageTargetUrl = renderingInfo.getResultsUrl().toString();
                // Each upload gets its own target: the __random__ placeholder in the results URL
                // is replaced with a new UUID.
                imageTargetUrl = imageTargetUrl.replace("__random__", UUID.randomUUID().toString());

                mLogger.verbose("Uploading image to: " + imageTargetUrl);

                try {
                    ResponseObject response = uploadImage(arrayScreenshot, renderingInfo, imageTargetUrl);
                    // Only 200 and 201 count as stored. Recording the URL on the output lets the
                    // following match request refer to the uploaded image instead of its bytes;
                    // uploadImage's 0 for all failed attempts lands in the else.
                    if (response.getCode() == 200 || response.getCode() == 201) {
                        appOutput.setScreenshotUrl(imageTargetUrl);
                        mLogger.verbose("Image was uploaded");
                    } else {
                        throw new EyesException("MatchWindow failed: could not upload image to storage service.");
                    }
                } catch (IOException e) {
                    throw new EyesException("Image uploading failed: ", e);
                }
            }
        }
    }

    /**
     * The first call fetches GET /api/sessions/renderinfo and caches the result; later calls
     * return the cache without any request. A request or parse failure is thrown as EyesException
     * and leaves the cache empty.
     */
    public RenderingInfo getRenderingInfo() {
        mLogger.verbose("getRenderingInfo()");

        if (mRenderingInfo != null) {
            mLogger.verbose("returning cached rendering info.");
            return mRenderingInfo;
        }

        mLogger.verbose("trying to get rendering info...");

        try {
            String url = new StringBuilder().append(mServerUrl.toString())
                    .append("/api/sessions/renderinfo")
                    .append("?apiKey=")
                    .append(getApiKey())
                    .toString();

            ResponseObject responseObject =
                    makeRequest(url, null, "GET", null);

            mRenderingInfo = mObjectMapper.readValue(responseObject.getMessage(), RenderingInfo.class);
        } catch (IOException | InterruptedException e) {
            throw new EyesException("GetRenderingInfo failed:", e);
        }

        return mRenderingInfo;
    }

    /**
     * Sends the raw PNG bytes with PUT to the upload URL, passing the rendering access token and a
     * block-blob type header. The result carries the last successful status, or 0 with the
     * collected body when every attempt fails.
     */
    private ResponseObject uploadImage(byte[] arrayScreenshot, RenderingInfo renderingInfo, String imageTargetUrl) throws IOException {

        int responseCode = 0;
        StringBuilder response = new StringBuilder();
        mLogger.verbose("trying to upload image...");

        boolean isSuccess = false;
        int retryCount = 0;
        // The loop ends on the first attempt whose response can be read. HttpURLConnection throws
        // from getInputStream for status 400 and above, so error answers are retried like
        // timeouts.
        while (!isSuccess && retryCount < MAX_RETRY_COUNT) {
            retryCount++;
            mLogger.verbose("Attempt to send request number " + retryCount);

            HttpURLConnection conn = getConnection(imageTargetUrl);

            try {
                conn.setRequestProperty("Content-Type", "image/png");
                conn.setRequestProperty("Content-Length", String.valueOf(arrayScreenshot.length));
                conn.setRequestProperty("X-Auth-Token", renderingInfo.getAccessToken());
                conn.setRequestProperty("x-ms-blob-type", "BlockBlob");
                conn.setRequestProperty("Date", new Date(System.currentTimeMillis()).toString());
                conn.setRequestProperty("x-applitools-eyes-client", mAgentId);

                conn.setUseCaches(false);

                conn.setDoOutput(true);
                conn.setDoInput(true);

                conn.setRequestMethod("PUT");
                conn.connect();

                DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                out.write(arrayScreenshot, 0, arrayScreenshot.length);
                out.flush();
                out.close();

                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = in.readLine()) != null) {
                    response.append(line);
                }
                in.close();

                isSuccess = true;
                responseCode = conn.getResponseCode();
                mLogger.verbose("Response Code : " + responseCode);
                mLogger.verbose("Response Body : " + response.toString());
            } catch (SocketTimeoutException e) {
                mLogger.verbose(String.format("Connection timed out for request to URL: %s", imageTargetUrl));
            } catch (Exception e) {
                mLogger.verbose("Error while uploading image: " + e.getMessage());
                isSuccess = false;
            } finally {
                conn.disconnect();
            }
        }

        return new ResponseObject(responseCode, response.toString());
    }

    /**
     * Posts the render requests as a JSON list to the service's /job-info, using the cached
     * service URL and token. The parsed job list goes to onSuccess. Any exception, including a
     * missing rendering info, reaches onFail. The method does not wait for the thread.
     */
    public void getJobInfo(final ArrayList<RenderRequest> data, final CompleteListener<List<JobInfo>> completeListener) throws EyesException {
        mLogger.verbose("getJobInfo()");

        Thread thread = new Thread(() -> {

            try {
                String url = new StringBuilder().append(mRenderingInfo.getServiceUrl())
                        .append("/job-info")
                        .append("?apiKey=")
                        .append(getApiKey())
                        .toString();

                HashMap<String, String> properties = new HashMap<>();
                properties.put("X-Auth-Token", mRenderingInfo.getAccessToken());

                String json = mObjectMapper.writeValueAsString(data);
                ResponseObject responseObject = makeRequest(url, json, "POST", properties);

                TypeReference<ArrayList<JobInfo>> type = new TypeReference<ArrayList<JobInfo>>() {};
                List<JobInfo> result = mObjectMapper.readValue(responseObject.getMessage(), type);
                completeListener.onSuccess(result);

            } catch (Exception e) {
                completeListener.onFail("GetJobInfo failed: " + e.getMessage());
            }
        });
        thread.start();
    }

    /**
     * Sends the resource bytes with PUT to /resources/sha256/{sha}, with content types built from
     * the resource name, and passes the hash from the server's answer to onSuccess. All attempts
     * share one request id so their log lines can be grouped.
     */
    public void uploadGridResources(final GridResource gridResource, final CompleteListener<String> completeListener) throws EyesException {
        mLogger.verbose("uploadGridResources()");

        Thread thread = new Thread(() -> {
            String requestId = UUID.randomUUID().toString();

            try {
                int responseCode = 0;
                StringBuilder response = new StringBuilder();

                boolean isSuccess = false;
                int retryCount = 0;

                while (!isSuccess && retryCount < MAX_RETRY_COUNT) {
                    retryCount++;
                    log(requestId, String.format("Attempt to send request number %s", retryCount));

                    String url = mRenderingInfo.getServiceUrl() +
                            "/resources/sha256/" +
                            gridResource.getSha() +
                            "?render-id=NONE";

                    HttpURLConnection conn = getConnection(url);

                    try {
                        conn.setRequestProperty("X-Auth-Token", mRenderingInfo.getAccessToken());
                        conn.setRequestProperty("Accept", "x-applitools-vhs/" + gridResource.getName());
                        conn.setRequestProperty("Content-Type", "x-applitools-vhs/" + gridResource.getName());
                        conn.setRequestProperty("Date", new Date(System.currentTimeMillis()).toString());
                        conn.setRequestProperty("x-applitools-eyes-client", mAgentId);
                        conn.setRequestProperty("x-applitools-eyes-client-request-id", requestId);

                        conn.setUseCaches(false);

                        conn.setDoOutput(true);
                        conn.setDoInput(true);

                        conn.setRequestMethod("PUT");
                        conn.connect();

                        DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                        out.write(gridResource.getData(), 0, gridResource.getData().length);
                        out.flush();
                        out.close();

                        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        String line;
                        while ((line = in.readLine()) != null) {
                            response.append(line);
                        }
                        in.close();

                        isSuccess = true;
                        responseCode = conn.getResponseCode();

                        log(requestId, String.format("Response Code: %s", responseCode));
                        log(requestId, String.format("Response Body: %s", response.toString()));

                    } catch (SocketTimeoutException e) {
                        log(requestId, String.format("Connection timed out for request to URL: %s", url));

                    } catch (Exception e) {
                        // getResponseCode can itself throw when no connection was made. That
                        // exception reaches the outer IOException catch, which stops the retries
                        // and calls onFail.
                        log(requestId, String.format("Response Code: %s", conn.getResponseCode()));
                        log(requestId, String.format("Response Body: %s", conn.getResponseMessage()));
                        log(requestId, String.format("Error while uploading resource: %s", e.getMessage()));

                        isSuccess = false;

                    } finally {
                        conn.disconnect();
                    }
                }

                // responseCode is set only by an attempt that completed, so after three failed
                // attempts it is still 0 and the listener gets onFail.
                if (responseCode == 200 || responseCode == 201) {
                    UploadGridResourceResponse uploadGridResourceResponse = mObjectMapper.readValue(response.toString(), UploadGridResourceResponse.class);
                    completeListener.onSuccess(uploadGridResourceResponse.getHash());

                } else {
                    completeListener.onFail("Error while uploading resource");
                }

            } catch (IOException e) {
                String message = String.format("Error while uploading resource: %s", e.getMessage());
                log(requestId, message);
                mLogger.verbose(message);
                completeListener.onFail(message);
            }
        });
        thread.start();
    }

    /**
     * Serializes the map, hashes its UTF-8 bytes with SHA-256 and sends the same JSON with PUT to
     * that hash's address. The hash from the answer goes to onSuccess. The JSON and hash are
     * rebuilt on each attempt.
     */
    public void uploadResourceMap(final ResourceMap resourceMap, final CompleteListener<String> completeListener) {
        mLogger.verbose("uploadResourceMap()");

        Thread thread = new Thread(() -> {
            String requestId = UUID.randomUUID().toString();

            try {
                int responseCode = 0;
                StringBuilder response = new StringBuilder();

                boolean isSuccess = false;
                int retryCount = 0;

                while (!isSuccess && retryCount < MAX_RETRY_COUNT) {
                    retryCount++;
                    log(requestId, String.format("Attempt to send request number %s", retryCount));

                    String resourcesJson = mObjectMapper.writeValueAsString(resourceMap);
                    String sha256 = GeneralUtils.getSha256hash(resourcesJson.getBytes(StandardCharsets.UTF_8));

                    String url = mRenderingInfo.getServiceUrl() +
                            "/resources/sha256/" +
                            sha256 +
                            "?render-id=NONE";

                    HttpURLConnection conn = getConnection(url);

                    try {
                        conn.setRequestProperty("X-Auth-Token", mRenderingInfo.getAccessToken());
                        conn.setRequestProperty("Content-Type", "x-applitools-resource-map/native");
                        conn.setRequestProperty("Date", new Date(System.currentTimeMillis()).toString());
                        conn.setRequestProperty("x-applitools-eyes-client", mAgentId);
                        conn.setRequestProperty("x-applitools-eyes-client-request-id", requestId);

                        conn.setUseCaches(false);

                        conn.setDoOutput(true);
                        conn.setDoInput(true);

                        conn.setRequestMethod("PUT");
                        conn.connect();

                        DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                        // getBytes() uses the platform charset, but the mapper escapes non-ASCII
                        // characters. The bytes sent therefore match the UTF-8 bytes that were
                        // hashed.
                        out.write(resourcesJson.getBytes(), 0, resourcesJson.getBytes().length);
                        out.flush();
                        out.close();

                        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        String line;
                        while ((line = in.readLine()) != null) {
                            response.append(line);
                        }
                        in.close();

                        isSuccess = true;
                        responseCode = conn.getResponseCode();

                        log(requestId, String.format("Response Code: %s", responseCode));
                        log(requestId, String.format("Response Body: %s", response.toString()));

                    } catch (SocketTimeoutException e) {
                        log(requestId, String.format("Connection timed out for request to URL: %s", url));

                    } catch (Exception e) {
                        log(requestId, String.format("Response Code: %s", conn.getResponseCode()));
                        log(requestId, String.format("Response Body: %s", conn.getResponseMessage()));
                        log(requestId, String.format("Error while uploading resourceMap: %s", e.getMessage()));

                        isSuccess = false;

                    } finally {
                        conn.disconnect();
                    }
                }

                if (responseCode == 200 || responseCode == 201) {
                    UploadGridResourceResponse uploadGridResourceResponse =
                            mObjectMapper.readValue(response.toString(), UploadGridResourceResponse.class);
                    completeListener.onSuccess(uploadGridResourceResponse.getHash());

                } else {
                    completeListener.onFail("Error while uploading resourceMap");
                }

            } catch (IOException e) {
                String message = String.format("Error while uploading resourceMap: %s", e.getMessage());
                log(requestId, message);
                mLogger.verbose(message);
                completeListener.onFail(message);
            }
        });
        thread.start();
    }

    /**
     * Posts the string form of renderRequestInfo to the service's /render, then polls on the same
     * worker until the render finishes. onSuccess receives null when polling gives up, fails or
     * times out.
     */
    public void render(final RenderRequestInfo renderRequestInfo, final CompleteListener<RenderStatusResponse> completeListener) throws EyesException {
        mLogger.verbose("render()");

        Thread thread = new Thread(() -> {

            try {
                String url = mRenderingInfo.getServiceUrl() + "/render";
                HashMap<String, String> properties = new HashMap<>();
                properties.put("X-Auth-Token", mRenderingInfo.getAccessToken());

                String json = renderRequestInfo.toString();
                ResponseObject responseObject = makeRequest(url, json, "POST", properties);

                if (responseObject.isSuccessful()) {
                    RenderStatusResponse renderStatusResponse = mObjectMapper.readValue(responseObject.getMessage(), RenderStatusResponse.class);
                    completeListener.onSuccess(renderStatusLoop(renderStatusResponse, System.currentTimeMillis()));
                } else {
                    completeListener.onFail(responseObject.getMessage());
                }

            } catch (IOException | InterruptedException e) {
                completeListener.onFail("Render request failed: " + e.getMessage());
            }
        });
        thread.start();
    }

    /**
     * Polls once a second through recursion, adding one stack frame per poll. It returns the
     * finished status, or null on timeout, a failed status request or a render error. At one poll
     * per second the hour limit allows about 3600 polls.
     */
    private RenderStatusResponse renderStatusLoop(RenderStatusResponse renderStatusResponse, long startTime) throws IOException, InterruptedException {
        if (System.currentTimeMillis() - startTime > RENDER_POLLING_TIMEOUT_MILLIS) {
            // 3,600,000 / 60,000 logs the limit as 60 minutes.
            mLogger.verbose(String.format(Locale.getDefault(), "render polling timeout %d minutes", RENDER_POLLING_TIMEOUT_MILLIS / 60000));
            return null;
        }

        RenderStatusResponse statusResponse = tryTakeRenderStatusForRenderId(renderStatusResponse.getRenderId());
        if (statusResponse == null) {
            return null;
        }

        if (statusResponse.isRenderError()) {
            mLogger.verbose("render error: " + statusResponse.getError());
            return null;
        }

        if (statusResponse.isRendered()) {
            return statusResponse;
        }

        Thread.sleep(1000);
        return renderStatusLoop(statusResponse, startTime);

    }

    /**
     * Asks for the status of one render by posting a one-element JSON array of ids, and returns
     * the first entry of the answer. An empty list or an unsuccessful request gives null, which
     * ends the polling.
     */
    private RenderStatusResponse tryTakeRenderStatusForRenderId(String renderId) throws IOException, InterruptedException {
        String url = mRenderingInfo.getServiceUrl() + "/render-status";
        HashMap<String, String> properties = new HashMap<>();
        properties.put("X-Auth-Token", mRenderingInfo.getAccessToken());

        String json = mObjectMapper.writeValueAsString(new String[]{renderId});
        ResponseObject responseObject = makeRequest(url, json, "POST", properties);

        if (responseObject.isSuccessful()) {
            TypeReference<ArrayList<RenderStatusResponse>> type = new TypeReference<ArrayList<RenderStatusResponse>>() {};
            ArrayList<RenderStatusResponse> results = mObjectMapper.readValue(responseObject.getMessage(), type);
            return results.isEmpty() ? null : results.get(0);
        }

        return null;
    }

    /**
     * Sends one JSON request with up to three attempts, each with a fresh connection, then
     * resolves long-running answers through checkStatus. The body is written with writeBytes, so
     * it must be ASCII, which the mapper's escaping ensures for serialized objects.
     */
    public ResponseObject makeRequest(String url, String body, String method,
                                      HashMap<String, String> properties) throws IOException, InterruptedException {

        int responseCode = 0;
        StringBuilder response = new StringBuilder();
        String locationUrl = null;
        boolean isSuccess = false;
        int retryCount = 0;
        String requestId = UUID.randomUUID().toString();

        while (!isSuccess && retryCount < MAX_RETRY_COUNT) {
            retryCount++;
            log(requestId, String.format("Attempt to send request number %s", retryCount));

            HttpURLConnection conn = getConnection(url);

            try {
                conn.setRequestProperty("Content-Type", "application/json");
                // Declares that the client handles a 202 answer carrying a Location header, which
                // checkStatus follows.
                conn.setRequestProperty("Eyes-Expect", "202+location");
                conn.setRequestProperty("Eyes-Date", GeneralUtils.toRfc1123(Calendar.getInstance()));
                conn.setRequestProperty("x-applitools-eyes-client", mAgentId);
                conn.setRequestProperty("x-applitools-eyes-client-request-id", requestId);

                // Caller headers such as the render token are applied after the defaults, so a
                // caller can override any of them.
                if (properties != null && !properties.isEmpty()) {
                    for (String key : properties.keySet()) {
                        conn.setRequestProperty(key, properties.get(key));
                    }
                }

                conn.setUseCaches(false);
                conn.setRequestMethod(method);

                // Only POST and PUT enable the output stream; GET and DELETE callers pass a null
                // body.
                if (method.equals("POST") || method.equals("PUT")) {
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                }

                conn.connect();

                log(requestId, String.format("Sending '%s' request to URL: %s", method, maskSecrets(url)));
                log(requestId, String.format("Request body: %s", body));

                if (body != null) {
                    DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                    out.writeBytes(body);
                    out.flush();
                    out.close();
                }

                // For status 400 and above getInputStream throws, so an error answer goes to the
                // generic catch instead of being read.
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = in.readLine()) != null) {
                    response.append(line);
                }
                in.close();
                isSuccess = true;
                // The Location header is kept for checkStatus. It is null when the server sent a
                // final answer directly.
                locationUrl = conn.getHeaderField("Location");
                responseCode = conn.getResponseCode();

            } catch (SocketTimeoutException e) {
                log(requestId, String.format("Connection timed out for request '%s' request to URL: %s", method, maskSecrets(url)));

            } catch (Exception e) {
                isSuccess = false;
                // The status of an error answer is kept, so that a caller can tell it, e.g. a
                // rejected key (401), from a lost connection (0).
                responseCode = conn.getResponseCode();
                log(requestId, String.format("Response Code: %s", conn.getResponseCode()));
                log(requestId, String.format("Response Body: %s", conn.getResponseMessage()));

            } finally {
                conn.disconnect();
            }
        }

        // When all attempts fail, responseCode holds the last error status (0 without one) and
        // locationUrl stays null, so checkStatus returns this empty result unchanged.
        ResponseObject responseObject = checkStatus(locationUrl, new ResponseObject(responseCode, response.toString()), requestId);

        log(requestId, String.format("Response Code: %s", responseObject.getCode()));
        log(requestId, String.format("Response Body: %s", responseObject.getMessage()));

        return responseObject;
    }

    /**
     * Opens a connection through the HTTP proxy when one is set, otherwise directly, and applies
     * both timeouts. Authenticator.setDefault replaces the credentials source for the whole JVM,
     * not just this connection.
     */
    protected HttpURLConnection getConnection(String url) throws IOException {

        HttpURLConnection conn;
        URL requestUrl = new URL(url);
        try {
            if (mProxySettings != null) {
                mLogger.log("Connection with proxy");

                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(mProxySettings.getIp(), mProxySettings.getPort()));
                if (mProxySettings.getUsername() != null && mProxySettings.getPassword() != null) {
                    Authenticator authenticator = new Authenticator() {
                        @Override
                        public PasswordAuthentication getPasswordAuthentication() {
                            return (new PasswordAuthentication(mProxySettings.getUsername(), mProxySettings.getPassword().toCharArray()));
                        }
                    };
                    Authenticator.setDefault(authenticator);
                }
                conn = (HttpURLConnection) requestUrl.openConnection(proxy);
            } else {
                mLogger.log("Connection without proxy");
                conn = (HttpURLConnection) requestUrl.openConnection();
            }
            conn.setConnectTimeout(CONNECTION_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
        } catch (IOException e) {
            mLogger.verbose("Exception while opening connection: " + e.getMessage());
            e.printStackTrace();
            // The new IOException carries only the original's cause, not its message.
            throw new IOException(e.getCause());
        }

        return conn;
    }

    /**
     * Chooses how a response is settled. A 200 or a missing Location returns it as is, 202 polls
     * the Location, and 201 sends DELETE to the Location. 410 or any other code throws. For
     * example, 202 with Location L makes longRequest poll L; once L answers 201 with Location M,
     * deleteLongRequest fetches M.
     */
    private ResponseObject checkStatus(String url, ResponseObject responseObject, String requestId) throws InterruptedException, IOException {

        log(requestId, String.format("checkStatus for locationUrl %s, ResponseObject %s", url, responseObject));
        ResponseObject result;

        if (responseObject.getCode() == 200 || url == null) {
            result = responseObject;
        } else {
            if (responseObject.getCode() == 202) {
                result = longRequest(url, 0, requestId);
            } else {
                if (responseObject.getCode() == 201) {
                    result = deleteLongRequest(url, requestId);
                } else {
                    if (responseObject.getCode() == 410) {
                        throw new EyesException("The server task has gone");
                    } else {
                        throw new EyesException("Unknown error during long request: " + responseObject.getMessage());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Maps a poll count to a wait in ms: 0 gives 0, 1 to 5 give 500, and 6 gives min(5000, 500 *
     * 64 = 32000) = 5000. Every later count stays at 5000.
     */
    private int calculateLongRequestDelay(int requestCount) {
        if (requestCount == 0) {
            return 0;
        }

        if (requestCount <= 5) {
            return LONG_REQUEST_INITIAL_DELAY_MS;
        }

        return Math.min(MAX_LONG_REQUEST_DELAY_MS, (int) Math.floor(LONG_REQUEST_INITIAL_DELAY_MS * Math.pow(LONG_REQUEST_DELAY_MULTIPLICATIVE_INCREASE_FACTOR, requestCount)));
    }

    /**
     * Polls the status URL with GET, after a growing delay, for as long as it answers 200, which
     * means still running. The first other status and its Location go back to checkStatus. Each
     * poll recurses one level deeper.
     */
    private ResponseObject longRequest(String url, int requestCount, String requestId) throws InterruptedException, IOException {
        int delay = calculateLongRequestDelay(requestCount);
        if (delay > 0) {
            mLogger.verbose("Still running... Next poll in " + delay + " ms");
            Thread.sleep(delay);
        }

        // location starts as "" and is replaced only after a readable answer. After a failed poll
        // checkStatus therefore gets code 0 with a non-null URL and throws.
        String location = "", line;
        StringBuilder response = new StringBuilder();
        HttpURLConnection conn = getConnection(url + "?apiKey=" + getApiKey());
        int responseCode = 0;
        String method = "GET";
        try {
            conn.setRequestProperty("Eyes-Date", GeneralUtils.toRfc1123(Calendar.getInstance()));
            conn.setRequestProperty("x-applitools-eyes-client", mAgentId);
            conn.setRequestProperty("x-applitools-eyes-client-request-id", requestId);

            mLogger.verbose(String.format("Sending request to the server. ID: %s, Type: %s", requestId, method));

            conn.setRequestMethod(method);
            conn.connect();

            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            while ((line = in.readLine()) != null) {
                response.append(line);
            }
            in.close();
            responseCode = conn.getResponseCode();
            location = conn.getHeaderField("Location");

        } catch (SocketTimeoutException e) {
            log(requestId, String.format("Connection timed out for request '%s' request to URL: %s", method, url));

        } catch (Exception e) {
            log(requestId, String.format("Connection to URL: %s exception: %s", url, e));

        } finally {
            conn.disconnect();
        }

        log(requestId, String.format("longRequest Connection to URL: %s response code is %s", url, responseCode));

        ResponseObject result;
        if (responseCode != 200) {
            url = location;
            log(requestId, String.format("longRequest set url to location %s", url));
            result = checkStatus(url, new ResponseObject(responseCode, response.toString()), requestId);
        } else {
            requestCount++;
            result = longRequest(url, requestCount, requestId);
        }
        return result;
    }

    /**
     * Sends DELETE to the URL with the key appended and returns its status and body. The status is
     * read before the body so it survives a body read failure. It stays -1 if no status was
     * received.
     */
    private ResponseObject deleteLongRequest(String url, String requestId) throws IOException {
        String line;
        StringBuilder response = new StringBuilder();
        HttpURLConnection conn = getConnection(url + "?apiKey=" + getApiKey());
        String method = "DELETE";
        int responseCode = -1;
        try {
            conn.setRequestProperty("Eyes-Date", GeneralUtils.toRfc1123(Calendar.getInstance()));
            conn.setRequestProperty("x-applitools-eyes-client", mAgentId);
            conn.setRequestProperty("x-applitools-eyes-client-request-id", requestId);

            mLogger.verbose(String.format("Sending request to the server. ID: %s, Type: %s", requestId, method));

            conn.setUseCaches(false);
            conn.setRequestMethod(method);
            conn.connect();

            responseCode = conn.getResponseCode();
            log(requestId, String.format("Delete request response code is %s", responseCode));

            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            while ((line = in.readLine()) != null) {
                response.append(line);
            }
            in.close();

        } catch (SocketTimeoutException e) {
            log(requestId, String.format("Connection timed out for request '%s' request to URL: %s", method, url));
        } catch (Exception e) {
            log(requestId, String.format("deleteLongRequest failed: %s exception: %s.", url, e));
        } finally {
            conn.disconnect();
        }
        return new ResponseObject(responseCode, response.toString());
    }

    // Hides the API key and access token values of a URL before it is written to the log
    private static String maskSecrets(String url) {
        return url == null ? null : url.replaceAll("(?i)(apiKey|AccessToken)=[^&]*", "$1=***");
    }

    /**
     * Prefixes every verbose line with the request id. All attempts of one request can then be
     * picked out together in the log.
     */
    private void log(String requestId, String message) {
        mLogger.verbose(String.format("requestID: %s | %s", requestId, message));
    }
}
