/*
 * Contract for the shared Eyes configuration and logging state. It exposes paired getters and
 * setters for the key, the server and the disabled flag, and region providers receive it as their
 * context.
 */
package com.applitools.eyes.android.common;

import com.applitools.eyes.android.common.logger.LogHandler;
import com.applitools.eyes.android.common.logger.Logger;

import java.net.URI;

public interface IEyesBase {

    void setApiKey(String apiKey);

    String getApiKey();

    void setServerUrl(URI serverUrl);

    URI getServerUrl();

    Logger getLogger();

    boolean getIsDisabled();

    void setIsDisabled(boolean isDisabled);

    void setLogHandler(LogHandler logHandler);

    LogHandler getLogHandler();

    void addProperty(String name, String value);

}
