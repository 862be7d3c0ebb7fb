/*
 * Holds the settings a VisualGridRunner is built from; each setter stores its value without checks
 * and returns the same object so calls chain, and each getter returns null for a value never set,
 * except the concurrency, which has a default.
 */
package com.applitools.eyes.android.espresso.visualgrid;

import com.applitools.eyes.android.common.AbstractProxySettings;

/**
 * The settings a VisualGridRunner is built with; each setter returns the options.
 */
public class RunnerOptions {
    public static final int DEFAULT_TEST_CONCURRENCY = 5;

    /**
     * Starts at 5; setTestConcurrency stores any int, zero or negative included.
     */
    private int testConcurrency = DEFAULT_TEST_CONCURRENCY;
    private String apiKey;
    private String serverUrl;
    /**
     * Any AbstractProxySettings subclass, such as ProxySettings.
     */
    private AbstractProxySettings proxy;

    public int getTestConcurrency() {
        return testConcurrency;
    }

    public RunnerOptions setTestConcurrency(int testConcurrency) {
        this.testConcurrency = testConcurrency;
        return this;
    }

    public String getApiKey() {
        return apiKey;
    }

    public RunnerOptions setApiKey(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    /**
     * Null when the runner is to use its default server.
     */
    public String getServerUrl() {
        return serverUrl;
    }

    public RunnerOptions setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
        return this;
    }

    public AbstractProxySettings getProxy() {
        return proxy;
    }

    public RunnerOptions setProxy(AbstractProxySettings proxy) {
        this.proxy = proxy;
        return this;
    }
}
