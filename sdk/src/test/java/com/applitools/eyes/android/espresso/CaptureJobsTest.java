/*
 * Runs the Eyes facade end to end under Robolectric against a local VisualServerStub and reads
 * back what the stub recorded for each session. A new stub is started before each test and stopped
 * after it, so one test's sessions and baselines never reach the next. Each test first builds its
 * content with show, which sets scenario and shown, then opens an Eyes bound to the stub, runs
 * checks, closes, and inspects start info, step tags and checkpoint images. Because onMain,
 * onActivity and the assertions on shown all read those fields, show must run before them.
 */
package com.applitools.eyes.android.espresso;

import static androidx.test.espresso.matcher.ViewMatchers.withId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ScrollView;

import androidx.test.core.app.ActivityScenario;
import androidx.test.espresso.NoMatchingViewException;

import com.applitools.eyes.android.common.BatchInfo;
import com.applitools.eyes.android.common.MatchLevel;
import com.applitools.eyes.android.common.Property;
import com.applitools.eyes.android.common.RectangleSize;
import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.common.config.Configuration;
import com.applitools.eyes.android.espresso.fluent.Target;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import local.stubs.server.VisualServerStub;

/**
 * One test per capture job of the classic runner, through the Eyes facade: configure, open, window,
 * full page, region or view, element, dialog and popup.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class CaptureJobsTest {
    /**
     * Id given to the blue box, then looked up by withId and checkElement; BOX + 1 is an id no
     * view in these layouts carries.
     */
    private static final int BOX = 0x7f0a0001;
    /**
     * Height in pixels of each coloured block in the full-page test; the stitch overlap there is
     * also derived from it.
     */
    private static final int BLOCK = 300;

    private VisualServerStub server;
    private ActivityScenario<Activity> scenario;
    /**
     * The view the content function returned, assigned on the activity's thread inside launch;
     * later reads go through onMain or onActivity.
     */
    private View shown;

    @Before
    public void startServer() throws Exception {
        server = VisualServerStub.start(0);
    }

    @After
    public void stopServer() {
        // Guards a test that failed before show assigned scenario; the activity is closed before
        // the stub it talks to is stopped.
        if (scenario != null) {
            scenario.close();
        }
        server.stop();
    }

    /** Lays out the view the content makes (or its parent, if it has one) and keeps it as shown. */
    private void show(Function<Activity, View> content) {
        scenario = TestHost.launch(activity -> {
            shown = content.apply(activity);
            // showBox returns the box inside its FrameLayout, so the root becomes the content,
            // while showField's field has no parent and is set directly; shown keeps the inner
            // view in both cases.
            activity.setContentView(shown.getParent() == null ? shown : (View) shown.getParent());
        });
    }

    /** A red text field filling the content area. */
    private void showField() {
        show(activity -> {
            EditText field = new EditText(activity);
            field.setBackgroundColor(Color.RED);
            return field;
        });
    }

    /** A blue 120x80 view at (30, 40) of a white content area. */
    private void showBox() {
        show(activity -> {
            FrameLayout root = new FrameLayout(activity);
            root.setBackgroundColor(Color.WHITE);
            View box = new View(activity);
            box.setId(BOX);
            box.setBackgroundColor(Color.BLUE);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(120, 80);
            params.leftMargin = 30;
            params.topMargin = 40;
            root.addView(box, params);
            return box;
        });
    }

    /**
     * Runs the action on the activity's thread and carries its value out through an
     * AtomicReference, since the lambda cannot assign a local; the result is null if the action
     * returns null.
     */
    private <T> T onMain(Function<Activity, T> action) {
        AtomicReference<T> result = new AtomicReference<>();
        scenario.onActivity(activity -> result.set(action.apply(activity)));
        return result.get();
    }

    private Eyes eyes() {
        Eyes eyes = new Eyes();
        eyes.setServerUrl(URI.create(server.getUrl()));
        eyes.setApiKey("key");
        return eyes;
    }

    private static JsonNode closeAndFetch(Eyes eyes) throws IOException {
        // Closes the session and looks up, through TestHost.sessionResults, the session the stub
        // stored for those results.
        return TestHost.sessionResults(eyes.close(false));
    }

    private static void assertSize(int width, int height, BufferedImage image) {
        // Compares "WxH" strings so that a failure shows both dimensions at once.
        assertEquals(width + "x" + height, image.getWidth() + "x" + image.getHeight());
    }

    private static void assertTags(JsonNode session, String... tags) {
        // actualAppOutput has one entry per recorded step, in check order; the count is checked
        // first so an extra or lost step fails before any tag comparison.
        JsonNode steps = session.get("actualAppOutput");
        assertEquals(tags.length, steps.size());
        for (int i = 0; i < tags.length; i++) {
            assertEquals(tags[i], steps.get(i).get("tag").asText());
        }
    }

    private static DisplayMetrics screen() {
        // The Robolectric application's display metrics, taken by these tests as the full screen
        // size.
        return RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
    }

    @Test
    public void configurationFromSettersAndSetConfigurationReachesTheSession() throws Exception {
        showField();
        // Built without eyes() so that key and server URL arrive only through the Configuration
        // setters.
        Eyes eyes = new Eyes();
        BatchInfo batch = new BatchInfo("Nightly");
        Configuration configuration = eyes.getConfiguration();
        configuration.setApiKey("key").setServerUrl(server.getUrl());
        configuration.setBatch(batch).setViewportSize(new RectangleSize(300, 200)).setSaveNewTests(false);
        configuration.addProperty(new Property("flavor", "free"));
        eyes.setConfiguration(configuration);
        eyes.setMatchLevel(MatchLevel.LAYOUT);
        eyes.setBranchName("feature");
        eyes.setBaselineEnvName("env-a");
        eyes.setAgentId("agent/1.0");
        eyes.setHideCaret(true);
        eyes.addProperty("build", "42");

        eyes.open("Config app", "Config test");
        eyes.checkWindow("main");
        JsonNode session = closeAndFetch(eyes);

        JsonNode start = session.get("startInfo");
        assertEquals("Config app", start.get("appIdOrName").asText());
        assertEquals(batch.getId(), start.get("batchInfo").get("id").asText());
        assertEquals("Nightly", start.get("batchInfo").get("name").asText());
        assertEquals("feature", start.get("branchName").asText());
        assertEquals("env-a", start.get("baselineEnvName").asText());
        assertEquals("agent/1.0", start.get("agentId").asText());
        assertEquals("{\"width\":300,\"height\":200}", start.get("environment").get("displaySize").toString());
        // Properties keep insertion order: the one added to the configuration comes before the one
        // added by addProperty after setConfiguration.
        assertEquals("[{\"name\":\"flavor\",\"value\":\"free\"},{\"name\":\"build\",\"value\":\"42\"}]",
                start.get("properties").toString());
        assertEquals("Layout", session.get("actualAppOutput").get(0).get("matchLevel").asText());
        // setHideCaret(true) must leave the field's cursor hidden once the check is done.
        scenario.onActivity(activity -> assertFalse(((EditText) shown).isCursorVisible()));

        // With saveNewTests off, the first run kept no baseline: the same test is new again.
        eyes.open("Config app", "Config test");
        eyes.checkWindow("main");
        assertTrue(eyes.close(false).isNew());
    }

    @Test
    public void openTakesTheAppNameFromThePackageAndTheViewportFromConfigurationOrDevice() throws Exception {
        showField();
        // The application label set here is what open(testName) sends as the app name.
        scenario.onActivity(activity -> activity.getApplicationInfo().nonLocalizedLabel = "Host app");
        Eyes fromDevice = eyes();
        fromDevice.open("Open test");
        fromDevice.checkWindow("main");
        JsonNode start = closeAndFetch(fromDevice).get("startInfo");
        assertEquals("Host app", start.get("appIdOrName").asText());
        // The device's viewport is the display less the status bar, which this host has not.
        assertEquals(String.format("{\"width\":%d,\"height\":%d}", screen().widthPixels, screen().heightPixels),
                start.get("environment").get("displaySize").toString());

        Eyes configured = eyes();
        configured.setConfiguration(configured.getConfiguration().setViewportSize(new RectangleSize(300, 200)));
        configured.open("Named", "Open test");
        configured.checkWindow("main");
        start = closeAndFetch(configured).get("startInfo");
        assertEquals("Named", start.get("appIdOrName").asText());
        assertEquals("{\"width\":300,\"height\":200}", start.get("environment").get("displaySize").toString());

        // A size passed to open overrides the 300x200 in the configuration for that session only.
        configured.open("Named", "Open test", new RectangleSize(200, 100));
        configured.checkWindow("main");
        start = closeAndFetch(configured).get("startInfo");
        assertEquals("{\"width\":200,\"height\":100}", start.get("environment").get("displaySize").toString());
    }

    @Test
    public void windowChecksMakeOneStepEachOfTheWholeScreen() throws Exception {
        showField();
        Eyes eyes = eyes();
        eyes.open("App", "Window");
        eyes.checkWindow("tag");
        // checkWindow and a fluent Target.window() check must each add one step of the same
        // full-screen shape.
        eyes.check("fluent", Target.window());
        JsonNode session = closeAndFetch(eyes);

        assertTags(session, "tag", "fluent");
        for (int step = 0; step < 2; step++) {
            BufferedImage image = TestHost.checkpoint(session, step);
            assertSize(screen().widthPixels, screen().heightPixels, image);
            // The red field fills the content area, so the centre pixel of every step is red.
            assertEquals(Color.RED, image.getRGB(image.getWidth() / 2, image.getHeight() / 2));
        }
    }

    @Test
    public void fullPageStitchesTheWholeScrollView() throws Exception {
        // Four blocks of 300 px make a 1200 px column, which the test requires to be taller than
        // the screen so that stitching is needed.
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        show(activity -> {
            LinearLayout column = new LinearLayout(activity);
            column.setOrientation(LinearLayout.VERTICAL);
            for (int color : colors) {
                View block = new View(activity);
                block.setBackgroundColor(color);
                column.addView(block, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, BLOCK));
            }
            ScrollView scroll = new ScrollView(activity);
            scroll.addView(column);
            return scroll;
        });
        // The scroll view's y in the window; the stitched image keeps everything above it, so its
        // expected height is top + 4 * BLOCK (with top 0 that is 1200).
        int top = onMain(activity -> {
            int[] location = new int[2];
            shown.getLocationInWindow(location);
            return location[1];
        });
        int height = onMain(activity -> shown.getHeight());
        Eyes eyes = eyes();
        eyes.open("App", "Full page");
        // A check's own full-page setting ends with it, even when it finds no dialog to capture.
        eyes.check("no dialog", Target.window().dialog().fully());
        // Captured after the dialog check above, this step must still be only screen-sized, which
        // proves that check's fully setting did not carry over; the dialog check itself adds no
        // step.
        eyes.checkWindow("viewport");
        eyes.check("fully", Target.window().fully());
        // Once forced, every later checkWindow is stitched across the whole scroll view.
        eyes.setForceFullPageScreenshot(true);
        eyes.setStitchOverlap(10);
        eyes.checkWindow("forced");
        // Steps of one block: the content ends at a step, where the scroll stops.
        eyes.setStitchOverlap(height - BLOCK);
        // Each scroll advances height minus overlap, which equals BLOCK; with a height of 800 the
        // overlap is 500 and every step moves 300 px.
        eyes.checkWindow("at a step");
        JsonNode session = closeAndFetch(eyes);

        assertTags(session, "viewport", "fully", "forced", "at a step");
        assertSize(screen().widthPixels, screen().heightPixels, TestHost.checkpoint(session, 0));
        // Steps 1 to 3 are "fully", "forced" and "at a step", all of which are expected to be
        // stitched.
        for (int step = 1; step < 4; step++) {
            BufferedImage image = TestHost.checkpoint(session, step);
            assertTrue(image.getHeight() > screen().heightPixels);
            assertEquals(top + colors.length * BLOCK, image.getHeight());
            // Every block lies whole and in place: no slice repeated or lost at the seams.
            for (int i = 0; i < colors.length; i++) {
                // The first and last rows of each block are tested, so a duplicated or dropped
                // slice at a seam shifts a colour and fails.
                assertEquals(colors[i], image.getRGB(10, top + i * BLOCK));
                assertEquals(colors[i], image.getRGB(10, top + (i + 1) * BLOCK - 1));
            }
        }
    }

    @Test
    public void regionChecksCutTheRegionOrTheView() throws Exception {
        showBox();
        // [x, y] of the box in its window, used to place the explicit region inside it.
        int[] at = onMain(activity -> {
            int[] location = new int[2];
            shown.getLocationInWindow(location);
            return location;
        });
        Eyes eyes = eyes();
        eyes.open("App", "Regions");
        // A 60x30 region offset 10 px from the box's window position lies wholly inside the 120x80
        // box, so both of its corner pixels must be blue.
        eyes.checkRegion(new Region(60, 30, at[1] + 10, at[0] + 10), "rect");
        // The matcher and the view target both crop exactly the box, giving 120x80.
        eyes.checkRegion(withId(BOX), "matcher");
        eyes.check("view", Target.region(shown));
        JsonNode session = closeAndFetch(eyes);

        assertTags(session, "rect", "matcher", "view");
        int[][] sizes = {{60, 30}, {120, 80}, {120, 80}};
        for (int step = 0; step < 3; step++) {
            BufferedImage image = TestHost.checkpoint(session, step);
            assertSize(sizes[step][0], sizes[step][1], image);
            assertEquals(Color.BLUE, image.getRGB(0, 0));
            assertEquals(Color.BLUE, image.getRGB(image.getWidth() - 1, image.getHeight() - 1));
        }
    }

    @Test
    public void checkElementCapturesTheViewOfTheIdAndFailsOnAnUnknownId() throws Exception {
        showBox();
        Eyes eyes = eyes();
        eyes.open("App", "Element");
        eyes.checkElement(BOX, "element");
        // An id with no view throws NoMatchingViewException and records no step, so only "element"
        // appears in the session.
        assertThrows(NoMatchingViewException.class, () -> eyes.checkElement(BOX + 1, "missing"));
        JsonNode session = closeAndFetch(eyes);

        assertTags(session, "element");
        BufferedImage image = TestHost.checkpoint(session, 0);
        assertSize(120, 80, image);
        // The bottom-right pixel is still blue, so the crop ends exactly at the box's edge.
        assertEquals(Color.BLUE, image.getRGB(119, 79));
    }

    @Test
    public void dialogAndPopupChecksCaptureTheShownWindowAndNothingWithoutOne() throws Exception {
        showField();
        Eyes eyes = eyes();
        eyes.open("App", "Dialog and popup");
        // With neither a dialog nor a popup on screen, these checks add no step; the tags later
        // start at "dialog".
        eyes.check("no dialog", Target.window().dialog());
        eyes.check("no popup", Target.window().popup());

        AlertDialog dialog = onMain(activity -> new AlertDialog.Builder(activity).setMessage("Hello").show());
        eyes.check("dialog", Target.window().dialog());
        eyes.checkWindow("window");
        eyes.checkWindowAllLayers("all layers");
        // The dialog is dismissed before the popup is shown, so the popup check finds only the
        // popup.
        scenario.onActivity(activity -> dialog.dismiss());

        View popup = onMain(activity -> {
            ListPopupWindow list = new ListPopupWindow(activity);
            list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[]{"One"}));
            list.setAnchorView(shown);
            list.setWidth(150);
            list.show();
            // The root of the popup list's window, whose size the popup step must match.
            return list.getListView().getRootView();
        });
        eyes.check("popup", Target.window().popup());
        JsonNode session = closeAndFetch(eyes);

        assertTags(session, "dialog", "window", "all layers", "popup");
        View dialogWindow = dialog.getWindow().getDecorView();
        assertSize(dialogWindow.getWidth(), dialogWindow.getHeight(), TestHost.checkpoint(session, 0));
        assertSize(popup.getWidth(), popup.getHeight(), TestHost.checkpoint(session, 3));
        // The window alone is the activity; all layers darken it under the dialog.
        BufferedImage window = TestHost.checkpoint(session, 1);
        BufferedImage allLayers = TestHost.checkpoint(session, 2);
        int x = window.getWidth() / 2;
        // A point near the bottom middle of the window, where the bare window shows the red field.
        int y = window.getHeight() - 5;
        assertEquals(Color.RED, window.getRGB(x, y));
        assertNotEquals(Color.RED, allLayers.getRGB(x, y));
    }
}
