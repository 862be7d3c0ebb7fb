package com.applitools.eyes.android.core;

import com.applitools.eyes.android.common.TestResults;
import com.applitools.eyes.android.components.IComponentsProvider;

/**
 * A classic test that captures the screen of the app itself.
 */
public interface IEspressoEyes extends IEyes {

    boolean shouldStitchContent();

    TestResults close(boolean throwEx);

    IComponentsProvider getComponentsProvider();

    void setSaveDebugScreenshots(boolean saveDebugScreenshots);
}
