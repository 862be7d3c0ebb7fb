/*
 * Process-wide single instance that answers availability checks and GridResource requests by
 * delegating to the components provider of a VisualGridEyes.
 */
package com.applitools.eyes.android.espresso.visualgrid;

import com.applitools.eyes.android.common.GridResource;
import com.applitools.eyes.android.espresso.VisualGridEyes;

public class UfgSdkConnector {
    private final VisualGridEyes visualGridEyes;
    private static UfgSdkConnector connector;


    private UfgSdkConnector(VisualGridEyes visualGridEyes) {
        this.visualGridEyes = visualGridEyes;
    }

    /**
     * Creates the instance lazily on the first call. Later calls return that same instance and
     * ignore their argument, so it keeps using the VisualGridEyes from the first call.
     */
    public static UfgSdkConnector instance(VisualGridEyes visualGridEyes) {
        if (connector == null)
            connector = new UfgSdkConnector(visualGridEyes);
        return connector;
    }

    public boolean isUfgSdkAvailable() {
        return visualGridEyes.getComponentsProvider().isUfgSdkAvailable();
    }

    public GridResource takeVHS() {
        return visualGridEyes.getComponentsProvider().takeVHS();
    }
}
