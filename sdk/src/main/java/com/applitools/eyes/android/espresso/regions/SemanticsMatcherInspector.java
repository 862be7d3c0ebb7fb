/*
 * Turns a Compose SemanticsMatcher into ViewSelectorHolder selectors by parsing the matcher's
 * description text with regular expressions. A test-tag description yields one "test-tag"
 * selector. A content-description description yields one "accessibility-identifier" selector per
 * listed value. Any other description ends in an EyesException.
 */
package com.applitools.eyes.android.espresso.regions;

import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.compose.ui.test.SemanticsMatcher;

import com.applitools.android.screenshotprovider.ViewSelectorHolder;
import com.applitools.eyes.android.common.exceptions.EyesException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SemanticsMatcherInspector {
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static List<ViewSelectorHolder> semanticsMatcherToViewSelectorHolder(SemanticsMatcher semanticsMatcher) {
        String matcherString = semanticsMatcher.getDescription();
            // The test tag is checked first, so a description holding both kinds yields only the
            // tag. If "TestTag =" is present but the quoted pattern does not match, the else
            // branch is skipped and the method throws.
            if (matcherString.contains("TestTag =")) {
                String testTag = extractTestTag(matcherString);
                if (testTag != null) {
                    ViewSelectorHolder selector = new ViewSelectorHolder(new ViewSelectorHolder.CommonSelector("test-tag", testTag));
                    return Collections.singletonList(selector);
                }
            } else if (matcherString.contains("ContentDescription =")) {
                List<String> contentDescriptions = extractContentDescriptions(matcherString);
                List<ViewSelectorHolder> viewSelectorHolders = new ArrayList<>();
                for (String contentDescription : contentDescriptions) {
                    viewSelectorHolders.add(new ViewSelectorHolder(new ViewSelectorHolder.CommonSelector("accessibility-identifier", contentDescription)));
                }
                return viewSelectorHolders;
            }
        throw new EyesException(String.format("Unable to extract selector from semantic matcher with description %s. " +
                "Only ContentDescription and TestTag based semantic matchers are supported.",matcherString));
    }

    public static String extractTestTag(String input) {
        // For "TestTag = 'submit'" group 1 is "submit". Only the first match is used, and the
        // value stops at the first quote.
        Pattern pattern = Pattern.compile("TestTag = '([^']*)'");
        Matcher matcher = pattern.matcher(input);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    public static List<String> extractContentDescriptions(String input) {
        // For "ContentDescription = '[Save, Cancel]'" group 1 is "Save, Cancel", which splits and
        // trims to ["Save", "Cancel"]. A single value that itself contains a comma is split too.
        Pattern pattern = Pattern.compile("ContentDescription = '\\[([^']*)]'");
        Matcher matcher = pattern.matcher(input);
        if (matcher.find()) {
            String capturedValues = matcher.group(1);
            if (capturedValues.isEmpty()) {
                return Collections.emptyList();
            }
            String[] valuesArray = capturedValues.split(",");
            List<String> resultList = new ArrayList<>();
            for (String value : valuesArray) {
                resultList.add(value.trim());
            }
            return resultList;
        }
        // Reached when the text contains "ContentDescription =" but not in the quoted, bracketed
        // form.
        throw new EyesException(String.format("Unable to extract content description from semantic matcher with description %s." +
                "Only ContentDescription based semantic matcher is supported.",input));
    }
}
