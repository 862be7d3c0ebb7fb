package com.applitools.eyes.android.common.utils;

import com.applitools.eyes.android.common.exceptions.EyesException;

/**
 * Provides a guarding method.
 */
public interface IGuardable {
    /**
     * Guards the instance against misuse.
     *
     * @throws EyesException Should be thrown if the instance cannot be used.
     */
    void guard() throws EyesException;
}
