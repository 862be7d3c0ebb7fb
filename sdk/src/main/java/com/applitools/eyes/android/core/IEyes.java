package com.applitools.eyes.android.core;

import com.applitools.eyes.android.common.AbstractProxySettings;
import com.applitools.eyes.android.common.IEyesBase;
import com.applitools.eyes.android.common.RectangleSize;
import com.applitools.eyes.android.components.IComponentsProvider;
import com.applitools.eyes.android.core.fluent.ICheckSettings;

/**
 * A test of either runner: opened, checked step by step and configured through its provider.
 */
public interface IEyes extends IEyesBase {

    void open(RectangleSize viewportSize, String parentBranchBaselineSavedBefore);

    void check(String name, ICheckSettings checkSettings);

    void proxy(AbstractProxySettings proxySettings);

    /**
     * Called when the configuration behind the provider was replaced or changed.
     */
    void onConfigurationUpdated();

    IComponentsProvider getComponentsProvider();

    void setSaveDebugScreenshots(boolean saveDebugScreenshots);
}
