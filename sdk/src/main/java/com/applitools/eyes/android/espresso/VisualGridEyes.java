/*
 * Visual-grid implementation of IEyes that forwards test lifecycle events to a VisualGridRunner.
 * open pushes the configured credentials to the runner, creates a random test id and sends the
 * open data. Each check needs the test to be open and the UFG SDK to be reachable through
 * UfgSdkConnector. It takes a VHS resource from that SDK and sends it with a private copy of the
 * configuration. closeAsync and abortAsync clear the open flag and send the close or abort
 * request. The same test id travels in every open, check and close so the runner can link them,
 * and configuration is read through configurationProvider.get() and changed through set().
 */
package com.applitools.eyes.android.espresso;

import com.applitools.eyes.android.common.AbstractProxySettings;
import com.applitools.eyes.android.common.GridResource;
import com.applitools.eyes.android.common.MatchWindowData;
import com.applitools.eyes.android.common.Property;
import com.applitools.eyes.android.common.RectangleSize;
import com.applitools.eyes.android.common.config.Configuration;
import com.applitools.eyes.android.common.config.IConfigurationProvider;
import com.applitools.eyes.android.common.exceptions.EyesException;
import com.applitools.eyes.android.common.logger.LogHandler;
import com.applitools.eyes.android.common.logger.Logger;
import com.applitools.eyes.android.common.utils.ArgumentGuard;
import com.applitools.eyes.android.components.IComponentsProvider;
import com.applitools.eyes.android.components.androidx.AndroidXComponentsProvider;
import com.applitools.eyes.android.core.IEyes;
import com.applitools.eyes.android.core.fluent.CheckSettings;
import com.applitools.eyes.android.core.fluent.ICheckSettings;
import com.applitools.eyes.android.core.fluent.ICheckSettingsInternal;
import com.applitools.eyes.android.espresso.fluent.IEspressoCheckTarget;
import com.applitools.eyes.android.espresso.visualgrid.CheckData;
import com.applitools.eyes.android.espresso.visualgrid.CloseAbortData;
import com.applitools.eyes.android.espresso.visualgrid.OpenData;
import com.applitools.eyes.android.espresso.visualgrid.UfgSdkConnector;
import com.applitools.eyes.android.espresso.visualgrid.VisualGridRunner;

import java.net.URI;
import java.util.UUID;

public class VisualGridEyes implements IEyes {

    private final Logger logger;
    private final VisualGridRunner visualGridRunner;
    private final IConfigurationProvider configurationProvider;
    /**
     * Set by open and cleared by closeAsync and abortAsync. check is guarded on it.
     */
    private boolean isOpen = false;
    private boolean isDisabled;

    private final IComponentsProvider componentsProvider;

    /**
     * A new random UUID on every open. It is null until the first open.
     */
    private String userTestId;

    public VisualGridEyes(VisualGridRunner visualGridRunner, IConfigurationProvider configurationProvider) {
        this.logger = new Logger();
        this.componentsProvider = new AndroidXComponentsProvider(this.logger);
        this.componentsProvider.setLogger(this.getLogger());
        this.visualGridRunner = visualGridRunner;
        this.configurationProvider = configurationProvider;
    }

    @Override
    public void open(RectangleSize viewportSize, String parentBranchBaselineSavedBefore) {
        // Pushes the configured key, URL, proxy and agent id to the runner before it is asked to
        // open.
        onConfigurationUpdated();
        userTestId = UUID.randomUUID().toString();
        OpenData openData = new OpenData(
                (Configuration) configurationProvider.get(),
                userTestId,
                parentBranchBaselineSavedBefore
                );
        visualGridRunner.open(this, openData);
        isOpen = true;
    }

    @Override
    public void setSaveDebugScreenshots(boolean saveDebugScreenshots) {

    }

    @Override
    public void check(String stepName, ICheckSettings checkSettings) {
        // Guards on isOpen, so check cannot proceed before open or after the test was closed or
        // aborted.
        ArgumentGuard.isValidState(isOpen, "Eyes not open");
        // A missing UFG SDK, or any exception while probing for it, makes check return silently
        // after a verbose log, and nothing is sent to the runner.
        try {
            if (!UfgSdkConnector.instance(this).isUfgSdkAvailable()) {
                logger.verbose("UFG_SDK is not available. It is required if you use VisualGridRunner. Please inject it into the application");
                return;
            }
        } catch (Exception e) {
            logger.verbose("UFG_SDK is not available. It is required if you use VisualGridRunner. Please inject it into the application");
            return;
        }

        ArgumentGuard.notNull(checkSettings, "checkSettings");
        // Bitmap targets cannot be rendered by the grid and are rejected with an EyesException.
        if (checkSettings instanceof IEspressoCheckTarget) {
            if (((IEspressoCheckTarget) checkSettings).isBitmap()) {
                String sError = "Target.image() only supported with ClassicRunner";
                logger.verbose(sError);
                throw new EyesException(sError);
            }
        }

        // An exception from takeVHS is only logged and leaves the resource null, which is handled
        // below.
        GridResource gridResource = null;
        try {
            gridResource = UfgSdkConnector.instance(this).takeVHS();
        } catch (Exception e) {
            logger.verbose("Exception during taking VHS");
        }

        // Without a VHS the whole test is aborted, not just this step. Later checks then fail the
        // isOpen guard.
        if (gridResource == null) {
            logger.verbose("VHS file making error - no data from UFG_SDK");
            abortAsync();
            return;
        }

        // A null step name falls back to the name stored on the CheckSettings, if it is one.
        if (stepName == null && checkSettings instanceof CheckSettings) {
            stepName = ((CheckSettings)checkSettings).getName();
        }

        // All option flags are false. The match settings and app name come from the current
        // configuration.
        MatchWindowData.Options options = new MatchWindowData.Options(
                stepName,false,false,
                false, false,
                false,
                configurationProvider.get().getDefaultMatchSettings(),
                configurationProvider.get().getAppName(),
                null);

        // This check's own copy, so that its settings do not change later checks and opens.
        Configuration configuration = new Configuration((Configuration) configurationProvider.get());

        // checkSettings must implement ICheckSettingsInternal or this cast throws. The full-page
        // flag overrides this check's configuration only when set on this check.
        if (((ICheckSettingsInternal) checkSettings).getFullpageScreenshot() != null) {
            configuration.setForceFullPageScreenshot(((ICheckSettingsInternal) checkSettings).getFullpageScreenshot());
        }

        CheckData checkData = new CheckData(
                options,
                configuration,
                gridResource,
                stepName,
                userTestId
        );
        visualGridRunner.check(checkData);
    }

    @Override
    public void proxy(AbstractProxySettings proxySettings) {
        visualGridRunner.setProxy(proxySettings);
    }

    /**
     * Copies only non-null values, so a value the runner already holds is kept when the
     * configuration lacks it.
     */
    @Override
    public void onConfigurationUpdated() {
        if (configurationProvider.get().getApiKey() != null) {
            visualGridRunner.setApiKey(configurationProvider.get().getApiKey());
        }

        if (configurationProvider.get().getServerUrl() != null) {
            visualGridRunner.setServerUrl(configurationProvider.get().getServerUrl());
        }
        if (configurationProvider.get().getProxy() != null) {
            visualGridRunner.setProxy(configurationProvider.get().getProxy());
        }
        if (configurationProvider.get().getAgentId() != null) {
            visualGridRunner.setAgentId(configurationProvider.get().getAgentId());
        }
    }

    @Override
    public void setApiKey(String apiKey) {
        // Updates both the stored configuration and the runner, so later opens and checks use the
        // new key.
        configurationProvider.set().setApiKey(apiKey);
        visualGridRunner.setApiKey(apiKey);
    }

    @Override
    public String getApiKey() {
        // The configuration's key wins, and the runner's key is used only when the configuration
        // has none.
        String apiKey = configurationProvider.get().getApiKey();
        if (apiKey == null) {
            apiKey = visualGridRunner.getApiKey();
        }
        return apiKey;
    }

    @Override
    public void setServerUrl(URI serverUrl) {
        // The URL is stored in the configuration as a string. A null serverUrl throws here, before
        // the runner is updated.
        configurationProvider.set().setServerUrl(serverUrl.toString());
        visualGridRunner.setServerUrl(serverUrl);
    }

    @Override
    public URI getServerUrl() {
        return configurationProvider.get().getServerUrl();
    }

    @Override
    public Logger getLogger() {
        return this.logger;
    }

    @Override
    public boolean getIsDisabled() {
        return this.isDisabled;
    }

    @Override
    public void setIsDisabled(boolean isDisabled) {
        this.isDisabled = isDisabled;
    }

    @Override
    public void setLogHandler(LogHandler logHandler) {
        logger.setLogHandler(logHandler);
    }

    @Override
    public LogHandler getLogHandler() {
        return logger.getLogHandler();
    }

    @Override
    public void addProperty(String name, String value) {
        configurationProvider.set().addProperty(new Property(name, value));
    }

    @Override
    public IComponentsProvider getComponentsProvider() {
        return this.componentsProvider;
    }

    /**
     * Sends a normal close (abort flag false), using the save-new and save-failed settings as they
     * are at the time of the call.
     */
    void closeAsync() {
        isOpen = false;

        CloseAbortData closeAbortData = new CloseAbortData(
                false,
                configurationProvider.get().getSaveNewTests(),
                configurationProvider.get().getSaveFailedTests(),
                userTestId
        );
        visualGridRunner.close(closeAbortData);
    }

    /**
     * Same request as closeAsync but with the abort flag true, routed to the runner's abort.
     */
    void abortAsync() {
        isOpen = false;

        CloseAbortData closeAbortData = new CloseAbortData(
                true,
                configurationProvider.get().getSaveNewTests(),
                configurationProvider.get().getSaveFailedTests(),
                userTestId
        );
        visualGridRunner.abort(closeAbortData);
    }
}
