package com.applitools.eyes.android.core;

import com.applitools.eyes.android.common.TestResults;

/**
 * A classic test that captures the screen of the app itself.
 */
public interface IEspressoEyes extends IEyes {

    boolean shouldStitchContent();

    TestResults close(boolean throwEx);
}
