/*
 * Stand-in for the device's system UI as UiAutomator sees it, for the Robolectric host, which has
 * no system UI to look into: no UiAutomator object exists there, so the SDK falls back to the
 * window's own frame (e.g. for the status bar height). Registered in robolectric.properties.
 */
package local.stubs.device;

import androidx.test.uiautomator.UiObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UiObject.class)
public class ShadowUiObject {

    @Implementation
    protected boolean exists() {
        return false;
    }
}
