/*
 * Checks that per-check settings (ignore, match level, level regions, accessibility and name)
 * reach the server's match. Tests that compare first run with a red border to store a baseline
 * under their test name, then rerun with the green border through changed, so each later assertion
 * is one verdict against that baseline. run gives the settings function the box's rectangle on
 * screen, so regions can be passed either as that Region or as a matcher on BOX or CORE. The Eyes
 * log is collected so the match request body can be read back.
 */
package com.applitools.eyes.android.espresso;

import static androidx.test.espresso.matcher.ViewMatchers.withId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.widget.FrameLayout;

import androidx.test.core.app.ActivityScenario;

import com.applitools.eyes.android.common.AccessibilityRegionType;
import com.applitools.eyes.android.common.MatchLevel;
import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.common.TestResults;
import com.applitools.eyes.android.common.TestResultsStatus;
import com.applitools.eyes.android.core.fluent.ICheckSettings;
import com.applitools.eyes.android.espresso.fluent.Padding;
import com.applitools.eyes.android.espresso.fluent.Target;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import local.stubs.server.VisualServerStub;

/**
 * Per-check match settings reach the match: the screen holds a 60x60 box whose 10 px border
 * changes colour (red to a green of the same brightness) around a fixed black 40x40 core.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class MatchSettingsTest {
    private static final int BOX = 1001;
    private static final int CORE = 1002;
    private static final int GREEN = Color.rgb(0, 130, 0);
    /**
     * Parses the match request body found in the log.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final TestResultsStatus PASSED = TestResultsStatus.Passed;
    private static final TestResultsStatus UNRESOLVED = TestResultsStatus.Unresolved;

    private VisualServerStub server;
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void startServer() throws Exception {
        server = VisualServerStub.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * One test run: the box in the given colour, one check with the settings made from the box's
     * rectangle on the screen.
     */
    private TestResults run(String testName, int color, Function<Region, ICheckSettings> settings) {
        // White root; box 60x60 at left 20, top 40; core 40x40 at 10, 10 inside the box, leaving a
        // 10 px border on every side (10 + 40 + 10 = 60).
        ActivityScenario<Activity> scenario = TestHost.launch(activity -> {
            FrameLayout root = new FrameLayout(activity);
            root.setBackgroundColor(Color.WHITE);
            FrameLayout box = new FrameLayout(activity);
            box.setId(BOX);
            box.setBackgroundColor(color);
            FrameLayout.LayoutParams boxParams = new FrameLayout.LayoutParams(60, 60);
            boxParams.leftMargin = 20;
            boxParams.topMargin = 40;
            root.addView(box, boxParams);
            FrameLayout core = new FrameLayout(activity);
            core.setId(CORE);
            core.setBackgroundColor(Color.BLACK);
            FrameLayout.LayoutParams coreParams = new FrameLayout.LayoutParams(40, 40);
            coreParams.leftMargin = 10;
            coreParams.topMargin = 10;
            box.addView(core, coreParams);
            activity.setContentView(root);
        });
        Region[] box = new Region[1];
        scenario.onActivity(activity -> {
            int[] xy = new int[2];
            activity.findViewById(BOX).getLocationOnScreen(xy);
            // getLocationOnScreen gives x then y, and Region takes width, height, top, left, so y
            // goes to top and x to left.
            box[0] = new Region(60, 60, xy[1], xy[0]);
        });

        Eyes eyes = new Eyes();
        eyes.setServerUrl(URI.create(server.getUrl()));
        eyes.setApiKey("key");
        eyes.setLogHandler(TestHost.logInto(log));
        eyes.open("App", testName);
        eyes.check(settings.apply(box[0]));
        // Not throwing, so unresolved results come back as values.
        TestResults results = eyes.close(false);
        scenario.close();
        return results;
    }

    private TestResultsStatus changed(String testName, Function<Region, ICheckSettings> settings) {
        // Same layout with the green border; only the border differs from the baseline.
        return run(testName, GREEN, settings).getStatus();
    }

    @Test
    public void ignoreRegionByRegionOrByPaddedMatcherHidesTheChange() {
        assertTrue(run("ignore", Color.RED, box -> Target.window()).isNew());
        assertEquals(UNRESOLVED, changed("ignore", box -> Target.window()));
        assertEquals(PASSED, changed("ignore", box -> Target.window().ignore(box)));
        // The core's region leaves the 10 px border out, so the change is still seen.
        assertEquals(UNRESOLVED, changed("ignore", box -> Target.window().ignore(withId(CORE))));
        // Padding of 10 on each side grows the 40x40 core to 60x60, the whole box, hiding the
        // border.
        assertEquals(PASSED, changed("ignore", box -> Target.window().ignore(withId(CORE), new Padding(10, 10, 10, 10))));
    }

    @Test
    public void matchLevelAndLevelRegionsDecideAColourChange() {
        run("levels", Color.RED, box -> Target.window());
        // The colour-only change passes under the LAYOUT and CONTENT levels, and under layout,
        // content or floating regions on the box, whether given as a Region or a matcher.
        assertEquals(PASSED, changed("levels", box -> Target.window().matchLevel(MatchLevel.LAYOUT)));
        assertEquals(PASSED, changed("levels", box -> Target.window().matchLevel(MatchLevel.CONTENT)));
        assertEquals(PASSED, changed("levels", box -> Target.window().layout(box)));
        assertEquals(PASSED, changed("levels", box -> Target.window().content(box)));
        assertEquals(PASSED, changed("levels", box -> Target.window().floating(5, box)));
        assertEquals(PASSED, changed("levels", box -> Target.window().layout(withId(BOX))));
        assertEquals(PASSED, changed("levels", box -> Target.window().content(withId(BOX))));
        // A strict region on the box still catches the colour change even when the window's level
        // is LAYOUT.
        assertEquals(UNRESOLVED, changed("levels", box -> Target.window().matchLevel(MatchLevel.LAYOUT).strict(box)));
        assertEquals(UNRESOLVED, changed("levels", box -> Target.window().matchLevel(MatchLevel.LAYOUT).strict(withId(BOX))));
    }

    @Test
    public void regionCheckMovesRegionsIntoTheCheckedImage() throws Exception {
        // A 100x100 area starting 20 px above and 10 px left of the box, so the box lies at left
        // 10, top 20 inside it.
        Function<Region, Region> area = box -> new Region(100, 100, box.getTop() - 20, box.getLeft() - 10);
        run("region", Color.RED, box -> Target.region(area.apply(box)));
        // The ignore Region and the accessibility matcher both start in screen coordinates; the
        // check moves them into the area's coordinates.
        TestResults results = run("region", GREEN, box -> Target.region(area.apply(box)).ignore(box)
                .accessibility(withId(BOX), AccessibilityRegionType.LargeText));
        assertEquals(PASSED, results.getStatus());
        String match = null;
        // The last logged match request is kept; its JSON starts at the first brace.
        for (String line : log) {
            if (line.contains("Request body: {\"appOutput\"")) {
                match = line.substring(line.indexOf('{'));
            }
        }
        JsonNode accessibility = JSON.readTree(match).at("/options/imageMatchSettings/accessibility/0");
        // The box becomes left 10, top 20, 60x60, relative to the area, with its type.
        assertEquals("{\"left\":10,\"top\":20,\"width\":60,\"height\":60,\"type\":\"LargeText\"}", accessibility.toString());
    }

    @Test
    public void nameOfTheCheckIsTheStepTag() throws Exception {
        // withName sets the step's tag, read back from the first actual output.
        TestResults results = run("named", Color.RED, box -> Target.window().withName("Home screen"));
        JsonNode session = TestHost.sessionResults(results);
        assertEquals("Home screen", session.at("/actualAppOutput/0/tag").asText());
    }
}
