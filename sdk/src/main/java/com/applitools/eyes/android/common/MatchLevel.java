/*
 * Comparison strictness levels; Jackson writes each one as its alias string through
 * MatchLevelSerializer, not as its constant name.
 */
package com.applitools.eyes.android.common;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonSerialize(using = MatchLevelSerializer.class)
public enum MatchLevel {
    NONE("NONE"),
    LAYOUT("LAYOUT"),
    LAYOUT2("LAYOUT2"),
    /**
     * {@deprecated Use STRICT instead}
     */
    @Deprecated CONTENT("CONTENT"),
    /**
     * The only alias that differs from its constant name: this level is written as "IgnoreColors".
     */
    IGNORE_COLORS("IgnoreColors"),
    STRICT("STRICT"),
    EXACT("EXACT");

    public final String alias;
    MatchLevel(String alias) {
        this.alias = alias;
    }
}
