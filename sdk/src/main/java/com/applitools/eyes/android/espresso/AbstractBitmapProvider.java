/*
 * A base for image providers whose region is the empty region unless a subclass overrides it.
 */
package com.applitools.eyes.android.espresso;

import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.core.IBitmapProvider;

abstract class AbstractBitmapProvider implements IBitmapProvider {
    public Region getRegion() {
        return Region.EMPTY;
    }
}
