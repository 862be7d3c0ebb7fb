/*
 * Immutable carrier for the inputs of one check: match options, the configuration, a GridResource
 * and the check's tag, tied to a test through userTestId. VisualGridRunner.check passes it
 * unchanged to the service runner. Every field is final and set once in the constructor, which
 * does no null checks.
 */
package com.applitools.eyes.android.espresso.visualgrid;

import com.applitools.eyes.android.common.GridResource;
import com.applitools.eyes.android.common.MatchWindowData;
import com.applitools.eyes.android.common.config.Configuration;

public class CheckData {

    private final MatchWindowData.Options options;
    private final Configuration configuration;
    private final GridResource vhs;
    private final String tag;
    private final String userTestId;

    public CheckData(MatchWindowData.Options options, Configuration configuration, GridResource vhs, String tag, String userTestId) {
        this.options = options;
        this.configuration = configuration;
        this.vhs = vhs;
        this.tag = tag;
        this.userTestId = userTestId;
    }

    public MatchWindowData.Options getOptions() {
        return options;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public GridResource getVhs() {
        return vhs;
    }

    public String getTag() {
        return tag;
    }

    public String getUserTestId() {
        return userTestId;
    }
}
