package com.applitools.eyes.android.core.fluent;

import com.applitools.eyes.android.common.MatchLevel;
import com.applitools.eyes.android.common.Region;

/**
 * The fluent settings of one check; each call returns the settings themselves.
 */
public interface ICheckSettings<T> {

    T withName(String name);

    T hideCaret(boolean hideCaret);

    T fully();

    T fully(boolean fully);

    T includeAllLayers();

    T matchLevel(MatchLevel matchLevel);

    T ignore(Region... regions);

    T layout(Region... regions);

    T strict(Region... regions);

    T content(Region... regions);

    T floating(int maxOffset, Region... regions);
}
