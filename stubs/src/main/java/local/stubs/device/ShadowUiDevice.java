/*
 * Stand-in for the device's UI automation service, for the Robolectric host, which has none: the
 * UiDevice is made without connecting to it, and the objects it finds answer from the host
 * (ShadowUiObject). Registered in robolectric.properties.
 */
package local.stubs.device;

import android.app.Instrumentation;

import androidx.test.uiautomator.UiDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UiDevice.class)
public class ShadowUiDevice {

    @Implementation
    protected void __constructor__(Instrumentation instrumentation) {
    }
}
