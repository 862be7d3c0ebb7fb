/*
 * Stand-in for the device's system UI as UiAutomator sees it, for the Robolectric host: its
 * display draws no status bar, so the status bar's icon row that the SDK looks up is there with
 * no height. Registered in robolectric.properties.
 */
package local.stubs.device;

import android.graphics.Rect;

import androidx.test.uiautomator.UiObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UiObject.class)
public class ShadowUiObject {

    @Implementation
    protected boolean exists() {
        return true;
    }

    @Implementation
    protected Rect getBounds() {
        return new Rect();
    }
}
