/*
 * An inert record of how to find one region later: either a Hamcrest Matcher or a Compose
 * SemanticsMatcher, plus padding and a window-based flag. Nothing is looked up here. The
 * constructor used decides which matcher is set, and isSemantics tells them apart.
 * IEspressoCheckInternal returns lists of these for its ignore, layout, strict and ignore-colors
 * regions.
 */
package com.applitools.eyes.android.espresso.regions;

import androidx.compose.ui.test.SemanticsMatcher;

import com.applitools.eyes.android.espresso.fluent.EspressoCheckSettings;
import com.applitools.eyes.android.espresso.fluent.Padding;

import org.hamcrest.Matcher;

public class SimpleRegionBySelectorHolder {

    private final Matcher mMatcher;
    private final SemanticsMatcher mSemanticsMatcher;
    private final Padding padding;
    private final boolean isWindowBased;

    public SimpleRegionBySelectorHolder(EspressoCheckSettings checkSettings, Matcher matcher, Padding padding){
        mMatcher = matcher;
        // The unused matcher is left null, so isSemantics tells the constructor families apart as
        // long as the matcher passed in is not null.
        mSemanticsMatcher = null;
        this.padding = padding;
        // Same rule as SimpleRegionBySelector: dialog or popup means window-based, fixed at
        // construction.
        this.isWindowBased = checkSettings.isDialogView() || checkSettings.isPopupView();
    }

    public SimpleRegionBySelectorHolder(EspressoCheckSettings checkSettings, Matcher matcher){
        this(checkSettings, matcher, new Padding());
    }

    public SimpleRegionBySelectorHolder(EspressoCheckSettings checkSettings, SemanticsMatcher semanticsMatcher, Padding padding){
        mMatcher = null;
        mSemanticsMatcher = semanticsMatcher;
        this.padding = padding;
        this.isWindowBased = checkSettings.isDialogView() || checkSettings.isPopupView();
    }

    public SimpleRegionBySelectorHolder(EspressoCheckSettings checkSettings, SemanticsMatcher semanticsMatcher){
        this(checkSettings, semanticsMatcher, new Padding());
    }

    public Matcher getMatcher() {
        return mMatcher;
    }

    public SemanticsMatcher getSemanticsMatcher() {
        return mSemanticsMatcher;
    }

    public Padding getPadding() {
        return padding;
    }

    public boolean getIsWindowBased() {
        return isWindowBased;
    }

    public boolean isSemantics(){
        // Looks only at the semantics field; a holder built with a Hamcrest matcher reports false.
        return mSemanticsMatcher != null;
    }

    @Override
    public String toString() {
        return "SimpleRegionBySelectorHolder{" +
                "mMatcher=" + mMatcher +
                ", mSemanticsMatcher=" + (mSemanticsMatcher == null ? "null" : mSemanticsMatcher.getDescription()) +
                ", padding=" + padding +
                ", isWindowBased=" + isWindowBased +
                '}';
    }
}
