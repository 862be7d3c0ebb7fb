/*
 * Gives callers a getter view and a setter view of configuration.
 */
package com.applitools.eyes.android.common.config;

public interface IConfigurationProvider {
    IConfigurationGetter get();
    IConfigurationSetter set();
}
