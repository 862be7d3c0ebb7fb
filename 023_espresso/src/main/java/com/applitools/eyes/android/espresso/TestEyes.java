/*
 * Implements the EyesBase hooks with fixed answers: a constant agent id, a 1024x1980 viewport, a
 * fixed title, device model, OS name and application name, and screenshots wrapped in
 * TestEyesScreenshot. The configuration is a private object, and the class acts as its own
 * configuration provider, exposing it through get() and set().
 */
package com.applitools.eyes.android.espresso;

import com.applitools.eyes.android.common.EyesScreenshot;
import com.applitools.eyes.android.common.RectangleSize;
import com.applitools.eyes.android.common.config.Configuration;
import com.applitools.eyes.android.common.config.IConfigurationGetter;
import com.applitools.eyes.android.common.config.IConfigurationProvider;
import com.applitools.eyes.android.common.config.IConfigurationSetter;
import com.applitools.eyes.android.core.EyesBase;

@SuppressWarnings({"WeakerAccess", "unused"})
public class TestEyes extends EyesBase implements IConfigurationProvider {
    private Configuration configuration;

    public TestEyes() {
        super(getDefaultServerUrl());
        // Created after the super call. get() and set() both return this same instance, so a value
        // written through set() reads back through get().
        this.configuration = new Configuration();
    }

    @Override
    protected String getBaseAgentId() {
        return "test-eyes";
    }

    @Override
    protected RectangleSize getViewportSize() {
        // Always returned, whatever setViewportSize receives, because that method keeps nothing.
        return new RectangleSize(1024, 1980);
    }

    @Override
    protected void setViewportSize(RectangleSize size) {

    }

    @Override
    protected EyesScreenshot getScreenshot(boolean fully, boolean hideCaret) {
        // Both flags are ignored, and the screenshot holds the shared blank image.
        return new TestEyesScreenshot();
    }

    @Override
    protected EyesScreenshot getScreenshot(byte[] bitmap) {
        return new TestEyesScreenshot(bitmap);
    }

    @Override
    protected String getTitle() {
        return "Application";
    }

    @Override
    protected String getDeviceModel() {
        return "Google Device";
    }

    @Override
    protected String getOsName() {
        return "Android";
    }

    @Override
    protected String getApplicationNameFromPackage() {
        return "TestApp";
    }

    @Override
    public IConfigurationProvider getConfigurationProvider() {
        return this;
    }

    @Override
    public IConfigurationGetter get() {
        return configuration;
    }

    @Override
    public IConfigurationSetter set() {
        return configuration;
    }
}
