/*
 * Stand-in for the screenshotprovider library that the SDK calls when the NML screenshot provider
 * is on (the library itself cannot be had here). Only the members the SDK calls; see README.
 */
package com.applitools.android.screenshotprovider;

import androidx.compose.ui.test.SemanticsMatcher;

import org.hamcrest.Matcher;

/**
 * A view selector: an Espresso matcher, a Compose semantics matcher or a typed selector.
 */
public class ViewSelectorHolder {
    private Matcher matcher;
    private SemanticsMatcher semanticsMatcher;
    private CommonSelector commonSelector;

    public ViewSelectorHolder(Matcher matcher) {
        this.matcher = matcher;
    }

    public ViewSelectorHolder(CommonSelector commonSelector) {
        this.commonSelector = commonSelector;
    }

    public static ViewSelectorHolder forSemanticsMatcher(SemanticsMatcher semanticsMatcher) {
        ViewSelectorHolder holder = new ViewSelectorHolder((Matcher) null);
        holder.semanticsMatcher = semanticsMatcher;
        return holder;
    }

    @Override
    public String toString() {
        return "ViewSelectorHolder{" + (matcher != null ? matcher
                : semanticsMatcher != null ? semanticsMatcher.getDescription() : commonSelector) + '}';
    }

    /**
     * A selector of a type such as "test-tag" with its value.
     */
    public static class CommonSelector {
        private final String type;
        private final String selector;

        public CommonSelector(String type, String selector) {
            this.type = type;
            this.selector = selector;
        }

        @Override
        public String toString() {
            return type + "=" + selector;
        }
    }
}
