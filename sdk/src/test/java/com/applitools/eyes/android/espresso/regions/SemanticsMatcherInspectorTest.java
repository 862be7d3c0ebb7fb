/*
 * Checks how SemanticsMatcherInspector turns a Compose matcher into view selectors using only its
 * description text, by comparing the result's toString. selectors() builds a matcher whose
 * predicate accepts every node, so the description alone decides the outcome. A quoted TestTag
 * gives one test-tag selector and is taken over a content description. A quoted ContentDescription
 * list gives one accessibility-identifier per entry, and none for an empty list. Unquoted values
 * and other descriptions throw EyesException.
 */
package com.applitools.eyes.android.espresso.regions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import androidx.compose.ui.test.SemanticsMatcher;

import com.applitools.eyes.android.common.exceptions.EyesException;

import org.junit.Test;

import kotlin.jvm.functions.Function1;

/**
 * A Compose matcher is turned into selectors by reading its description, which is all the SDK
 * knows of it.
 */
public class SemanticsMatcherInspectorTest {

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String selectors(String description) {
        SemanticsMatcher matcher = new SemanticsMatcher(description, (Function1) node -> true);
        return SemanticsMatcherInspector.semanticsMatcherToViewSelectorHolder(matcher).toString();
    }

    @Test
    public void testTagOrContentDescriptionsBecomeSelectorsAndOtherMatchersAreRefused() {
        assertEquals("[ViewSelectorHolder{test-tag=login}]", selectors("TestTag = 'login'"));
        // The test tag is looked for first.
        assertEquals("[ViewSelectorHolder{test-tag=login}]", selectors("(TestTag = 'login') && (ContentDescription = '[Ok]')"));
        assertEquals("[ViewSelectorHolder{accessibility-identifier=Ok}, ViewSelectorHolder{accessibility-identifier=Cancel}]",
                selectors("ContentDescription = '[Ok, Cancel]'"));
        assertEquals("[]", selectors("ContentDescription = '[]'"));

        assertThrows(EyesException.class, () -> selectors("TestTag = login"));
        assertThrows(EyesException.class, () -> selectors("ContentDescription = Ok"));
        assertThrows(EyesException.class, () -> selectors("is enabled"));
    }
}
