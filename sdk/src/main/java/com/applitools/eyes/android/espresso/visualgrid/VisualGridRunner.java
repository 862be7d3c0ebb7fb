/*
 * Runner that feeds test commands to an EyesServiceRunner over a shared RestClient and collects
 * the results. The client is built at construction. open starts the service runner once and then
 * forwards OpenData. check, close and abort forward their data and need open to have run first,
 * since eyesServiceRunner is null until then. getAllTestResultsImpl waits for all results, stops
 * the services and stores a summary; once it is stored, every later open, check, close or abort is
 * logged and ignored.
 */
package com.applitools.eyes.android.espresso.visualgrid;

import com.applitools.eyes.android.common.AbstractProxySettings;
import com.applitools.eyes.android.common.EyesRunner;
import com.applitools.eyes.android.common.TestResultContainer;
import com.applitools.eyes.android.common.TestResultsSummary;
import com.applitools.eyes.android.common.exceptions.EyesException;
import com.applitools.eyes.android.common.network.ConnectionFactory;
import com.applitools.eyes.android.common.network.RestClient;
import com.applitools.eyes.android.common.utils.ArgumentGuard;
import com.applitools.eyes.android.core.EyesBase;
import com.applitools.eyes.android.espresso.VisualGridEyes;

import java.net.URI;
import java.util.List;

public class VisualGridRunner extends EyesRunner {

    private final int maxConcurrency;
    private String apiKey;
    private URI serverUrl;
    private AbstractProxySettings proxy;

    private RestClient restClient;
    private EyesServiceRunner eyesServiceRunner;
    /**
     * Non-null only after getAllTestResultsImpl has stored a summary; from then on it marks the
     * runner as closed to new commands.
     */
    private TestResultsSummary allTestsResultsExpectation = null;

    /**
     * Guards startService so the service runner is created and started at most once per runner.
     */
    private boolean isSessionStarted = false;


    public VisualGridRunner() {
        this(new RunnerOptions());
    }

    public VisualGridRunner(RunnerOptions runnerOptions) {
        this.maxConcurrency = runnerOptions.getTestConcurrency();
        this.apiKey = runnerOptions.getApiKey();
        if (runnerOptions.getServerUrl() != null) {
            this.serverUrl = URI.create(runnerOptions.getServerUrl());
        } else {
            // When the options give no server URL, the default public endpoint is used.
            this.serverUrl = URI.create("https://eyesapi.applitools.com");
        }

        this.proxy = runnerOptions.getProxy();

        // Built here so the setters below can update it before any test opens.
        restClient = ConnectionFactory.create(serverUrl, getLogger());
    }

    /**
     * Reapplies the current key, proxy and URL to the client just before creating the service
     * runner. This is needed because the constructor passes only the URL to the client, so the key
     * and proxy from the options would otherwise never reach it.
     */
    private void startService() {
        if (!isSessionStarted) {

            restClient.setApiKey(apiKey);
            restClient.setProxySettings(proxy);
            restClient.setServerUrl(serverUrl);

            this.eyesServiceRunner = new EyesServiceRunner(restClient, getLogger(), maxConcurrency);
            eyesServiceRunner.start();

            getLogger().log("Started VisualGrid session");
            isSessionStarted = true;
        } else {
            getLogger().log("VisualGrid session already stared");
        }
    }

    public void open(VisualGridEyes eyes, OpenData openData) {
        if (allTestsResultsExpectation != null) {
            getLogger().verbose("open() was called after getAllTestResults(). Ignoring...");
            return;
        }

        startService();

        this.allTestsResultsExpectation = null;

        // Adopts the log handler of the eyes being opened, so each open redirects runner logging
        // to the most recently opened eyes.
        this.setLogHandler(eyes.getLogHandler());

        // When the runner has its own key, it overrides the key held by the eyes.
        if (null != apiKey) {
            eyes.setApiKey(apiKey);
        }

        takeRenderingInfo();
        eyesServiceRunner.open(openData);
    }

    public void check(CheckData checkData) {
        if (allTestsResultsExpectation != null) {
            getLogger().verbose("check() was called after getAllTestResults(). Ignoring...");
            return;
        }
        eyesServiceRunner.check(checkData);
    }

    public void close(CloseAbortData closeData) {
        if (allTestsResultsExpectation != null) {
            getLogger().verbose("close() was called after getAllTestResults(). Ignoring...");
            return;
        }
        eyesServiceRunner.close(closeData);
    }

    public void abort(CloseAbortData abortData) {
        if (allTestsResultsExpectation != null) {
            getLogger().verbose("abort() was called after getAllTestResults(). Ignoring...");
            return;
        }
        eyesServiceRunner.abort(abortData);
    }

    /**
     * Updates both the stored field and the live client, so the change applies at once and is
     * reapplied by startService. setServerUrl and setProxy below follow the same pattern.
     */
    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
        restClient.setApiKey(apiKey);
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setServerUrl(URI serverUrl) {
        this.serverUrl = serverUrl;
        restClient.setServerUrl(serverUrl);
    }

    public void setProxy(AbstractProxySettings proxy) {
        this.proxy = proxy;
        restClient.setProxySettings(proxy);
    }

    public void setAgentId(String agentId) {
        restClient.setAgentId(agentId);
    }

    public TestResultsSummary getAllTestResultsImpl() {
        return getAllTestResultsImpl(true);
    }

    /**
     * Awaits all result containers, stops the services, then logs each container's results.
     * Logging may throw when shouldThrowException is true, and in that case no summary is stored.
     * An interrupt becomes an EyesException, which is either thrown or wrapped in the returned
     * summary. The finally block stops the services on every path, including the interrupt path
     * where the first stop is skipped.
     */
    public TestResultsSummary getAllTestResultsImpl(boolean shouldThrowException) {
        try {
            List<TestResultContainer> testResultContainers = eyesServiceRunner.awaitAllResults();
            eyesServiceRunner.stopServices();
            for (TestResultContainer testResultContainer : testResultContainers) {
                EyesBase.logSessionResultsAndThrowException(logger, shouldThrowException, testResultContainer.getTestResults());
            }

            allTestsResultsExpectation = new TestResultsSummary(testResultContainers);
            return allTestsResultsExpectation;
        } catch (InterruptedException e) {
            EyesException exception = new EyesException("Awaiting for test results interrupted", e);
            if (shouldThrowException) {
                throw exception;
            }
            return new TestResultsSummary(exception);
        } finally {
            eyesServiceRunner.stopServices();
        }
    }

    private void takeRenderingInfo() {
        restClient.getRenderingInfo();
    }

    @Override
    public void guard() throws EyesException {
        // Fails when no API key was supplied through the options or setApiKey.
        ArgumentGuard.notNullOrEmpty(apiKey, "apiKey");
    }
}
