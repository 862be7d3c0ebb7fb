package com.applitools.eyes.android.core;

import com.applitools.eyes.android.common.TestResults;
import com.applitools.eyes.android.common.TestResultsStatus;
import com.applitools.eyes.android.common.logger.Logger;
import com.applitools.eyes.android.common.utils.Config;
import com.applitools.eyes.android.common.utils.GeneralUtils;

import java.net.URI;

/**
 * What the sessions and runners share: the default server address and the rule that reports a
 * test's results.
 */
public abstract class EyesBase {

    /**
     * The server address from the EYES_SERVER_URL resource property, else the built-in address.
     */
    public static URI getDefaultServerUrl() {
        String serverUrl = GeneralUtils.getResourceProperty("EYES_SERVER_URL");
        return URI.create(serverUrl != null ? serverUrl : Config.SERVER_URL);
    }

    /**
     * Logs the outcome of a test; with throwException, a new, failed or unresolved test throws
     * TestFailedException. Null results (a test that could not be closed) are only logged.
     */
    public static void logSessionResultsAndThrowException(Logger logger, boolean throwException, TestResults results) {
        if (results == null) {
            logger.log("No test results to report.");
            return;
        }

        TestResultsStatus status = results.getStatus();
        String url = results.getUrl();
        String message;
        if (results.isNew()) {
            message = String.format("New test '%s' ended. Please approve the new baseline at %s", results.getName(), url);
        } else if (status == TestResultsStatus.Passed) {
            logger.log(String.format("Test '%s' passed. See details at %s", results.getName(), url));
            return;
        } else if (status == TestResultsStatus.Failed) {
            message = String.format("Test '%s' failed. See details at %s", results.getName(), url);
        } else {
            message = String.format("Test '%s' detected differences. See details at %s", results.getName(), url);
        }

        logger.log(message);
        if (throwException) {
            throw new TestFailedException(message);
        }
    }
}
