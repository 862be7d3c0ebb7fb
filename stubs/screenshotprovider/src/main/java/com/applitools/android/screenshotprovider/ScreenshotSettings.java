/*
 * Stand-in for the screenshotprovider library that the SDK calls when the NML screenshot provider
 * is on (the library itself cannot be had here). Only the members the SDK calls; see README.
 */
package com.applitools.android.screenshotprovider;

import android.view.View;

import androidx.compose.ui.test.SemanticsMatcher;

import com.applitools.eyes.android.common.Region;

import java.util.ArrayList;
import java.util.List;

/**
 * What to capture: the flags, the scroll root, the target and the selectors whose regions are
 * wanted.
 */
public class ScreenshotSettings {
    private boolean hideCaret;
    private int waitBeforeCapture;
    private boolean fully;
    private int waitBetweenStitches;
    private Object scrollRootElement;
    private Object region;
    private boolean captureDialog;
    private List<ViewSelectorHolder> selectorsToFindRegionsFor = new ArrayList<>();

    public void setHideCaret(boolean hideCaret) {
        this.hideCaret = hideCaret;
    }

    public void setWaitBeforeCapture(int waitBeforeCapture) {
        this.waitBeforeCapture = waitBeforeCapture;
    }

    public void setFully(boolean fully) {
        this.fully = fully;
    }

    public void setWaitBetweenStitches(int waitBetweenStitches) {
        this.waitBetweenStitches = waitBetweenStitches;
    }

    public void setScrollRootElement(View scrollRootElement) {
        this.scrollRootElement = scrollRootElement;
    }

    public void setScrollRootElement(Integer scrollRootElementId) {
        this.scrollRootElement = scrollRootElementId;
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    public void setRegion(RegionSelectorHolder region) {
        this.region = region;
    }

    public void setRegion(View region) {
        this.region = region;
    }

    public void setRegionBySemanticsMatcher(SemanticsMatcher semanticsMatcher) {
        this.region = ViewSelectorHolder.forSemanticsMatcher(semanticsMatcher);
    }

    public void captureDialog() {
        this.captureDialog = true;
    }

    public void setSelectorsToFindRegionsFor(List<ViewSelectorHolder> selectorsToFindRegionsFor) {
        this.selectorsToFindRegionsFor = selectorsToFindRegionsFor;
    }

    @Override
    public String toString() {
        return "ScreenshotSettings{hideCaret=" + hideCaret + ", waitBeforeCapture=" + waitBeforeCapture
                + ", fully=" + fully + ", waitBetweenStitches=" + waitBetweenStitches
                + ", scrollRootElement=" + scrollRootElement + ", region=" + region
                + ", captureDialog=" + captureDialog + ", selectors=" + selectorsToFindRegionsFor + '}';
    }
}
