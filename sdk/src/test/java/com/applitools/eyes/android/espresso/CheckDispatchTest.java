/*
 * Drives Eyes.check with each kind of target and reads the outcome back from the local server's
 * session results. Each test launches an activity through TestHost, opens an Eyes against the
 * server started in startServer, runs its checks and closes. It then downloads every checkpoint
 * image in step order through outputs and checkpoints, and asserts on sizes and pixels. The
 * scenario field is shared with stop, which closes it after each test if it is still set, so the
 * test that closes its own scenarios sets it back to null.
 */
package com.applitools.eyes.android.espresso;

import static androidx.test.espresso.matcher.ViewMatchers.withId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.test.core.app.ActivityScenario;
import androidx.test.platform.app.InstrumentationRegistry;

import com.applitools.eyes.android.common.AndroidDeviceInfo;
import com.applitools.eyes.android.common.MatchLevel;
import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.common.TestResults;
import com.applitools.eyes.android.common.config.Configuration;
import com.applitools.eyes.android.common.exceptions.EyesException;
import com.applitools.eyes.android.espresso.fluent.EspressoCheckSettings;
import com.applitools.eyes.android.espresso.fluent.Padding;
import com.applitools.eyes.android.espresso.fluent.Target;
import com.applitools.eyes.android.espresso.visualgrid.RunnerOptions;
import com.applitools.eyes.android.espresso.visualgrid.VisualGridRunner;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import local.stubs.server.VisualServerStub;

/**
 * How EspressoEyes.check turns a target into the image it matches, seen through the checkpoints
 * the server stand-in keeps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class CheckDispatchTest {
    /**
     * View ids for the boxes and scroll views; MISSING is never given to any view, so a matcher on
     * it finds nothing.
     */
    private static final int A = 101, B = 102, MISSING = 103, S1 = 104, S2 = 105;
    /**
     * Pixel sizes the tests expect: a window checkpoint is 320 wide and WINDOW_HEIGHT high, and a
     * stitched full page has ACTION_BAR rows above the scroll view.
     */
    private static final int WINDOW_HEIGHT = 470, ACTION_BAR = 56;
    /**
     * Started fresh for each test; its URL is read back in open, so no fixed address is assumed.
     */
    private VisualServerStub server;
    /**
     * Null until a test launches an activity, and set back to null by a test that closes its own
     * scenario, so stop never closes one twice.
     */
    private ActivityScenario<Activity> scenario;

    @Before
    public void startServer() throws Exception {
        server = VisualServerStub.start(0);
    }

    @After
    public void stop() {
        // Skipped when no activity was launched or the test already closed it.
        if (scenario != null) {
            scenario.close();
        }
        server.stop();
    }

    /**
     * Adds a plain coloured view of the given size with a 10 px top and left margin, so in a
     * vertical column each box starts 10 px below the one before.
     */
    private static void box(ViewGroup parent, int id, int color, int width, int height) {
        View view = new View(parent.getContext());
        view.setId(id);
        view.setBackgroundColor(color);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.setMargins(10, 10, 0, 0);
        parent.addView(view, params);
    }

    /** A ScrollView over a column of boxes: findView(Matcher) then searches it page by page. */
    private void launchScrollingColumn(Consumer<LinearLayout> boxes) {
        scenario = TestHost.launch(activity -> {
            ScrollView scroll = new ScrollView(activity);
            LinearLayout column = new LinearLayout(activity);
            column.setOrientation(LinearLayout.VERTICAL);
            boxes.accept(column);
            scroll.addView(column);
            activity.setContentView(scroll);
        });
    }

    private View view(int id) {
        // onActivity runs the lambda on the main thread, so the one-slot array carries the view
        // out; the result is null when no view has that id.
        View[] found = new View[1];
        scenario.onActivity(activity -> found[0] = activity.findViewById(id));
        return found[0];
    }

    private Eyes open(Eyes eyes, String test) {
        // Server URL and key are set before open, which starts the session on that server.
        eyes.setServerUrl(URI.create(server.getUrl()));
        eyes.setApiKey("key");
        eyes.open("App", test);
        // Returned so a caller can configure a new Eyes first and open it inline.
        return eyes;
    }

    private static List<JsonNode> outputs(TestResults results) throws Exception {
        List<JsonNode> outputs = new ArrayList<>();
        // actualAppOutput holds one entry per step, in the order the checks ran; a check that made
        // no step leaves no entry.
        TestHost.sessionResults(results).get("actualAppOutput").forEach(outputs::add);
        return outputs;
    }

    private static List<Bitmap> checkpoints(TestResults results) throws Exception {
        List<Bitmap> images = new ArrayList<>();
        for (JsonNode output : outputs(results)) {
            // Each output names its image by URL on the server; the PNG is read whole and decoded,
            // so images line up index by index with outputs.
            try (InputStream in = new URL(output.get("imageUrl").asText()).openStream()) {
                byte[] png = in.readAllBytes();
                images.add(BitmapFactory.decodeByteArray(png, 0, png.length));
            }
        }
        return images;
    }

    private static String size(Bitmap image) {
        // Formats as width x height, e.g. "120x60", so one assertEquals compares both dimensions.
        return image.getWidth() + "x" + image.getHeight();
    }

    @Test
    public void regionWinsThenViewThenMatcherElseWindowAndAbsentDialogMakesNoStep() throws Exception {
        // Box A is 100x40 red and box B 120x60 blue, stacked with 10 px margins inside a scroll
        // view.
        launchScrollingColumn(column -> {
            box(column, A, Color.RED, 100, 40);
            box(column, B, Color.BLUE, 120, 60);
        });
        Eyes eyes = open(new Eyes(), "Dispatch");
        // A view and an explicit Region on the same target: the Region wins, so the step is its
        // 50x30 rectangle at the origin, not the 100x40 view.
        eyes.check(Target.region(view(A)).region(new Region(50, 30, 0, 0)));
        // The view alone gives an image of exactly its bounds, 120x60, whose centre pixel (60, 30)
        // is blue.
        eyes.check(Target.region(view(B)));
        // The matcher finds B by id and gives the same 120x60 crop.
        eyes.check(Target.region(withId(B)));
        // A matcher that matches no view falls back to the whole window, which becomes step 3 at
        // 320x470.
        eyes.check(Target.region(withId(MISSING)));
        // With no dialog or popup showing, these two checks add no step, which is why seven checks
        // yield five images.
        eyes.check(Target.window().dialog());
        eyes.check(Target.window().popup());
        AlertDialog[] dialog = new AlertDialog[1];
        // The dialog is built and shown on the main thread through onActivity; the array carries
        // it out.
        scenario.onActivity(activity -> dialog[0] = new AlertDialog.Builder(activity).setMessage("Dialog").show());
        // Now a dialog is showing, so this check captures the dialog window, sized like its decor
        // view.
        eyes.check(Target.window().dialog());
        View dialogView = dialog[0].getWindow().getDecorView();
        List<Bitmap> images = checkpoints(eyes.close(false));

        // Steps in order: explicit region, view, matcher, window for the missing matcher, dialog.
        assertEquals(5, images.size());
        assertEquals("50x30", size(images.get(0)));
        assertEquals("120x60", size(images.get(1)));
        assertEquals(Color.BLUE, images.get(1).getPixel(60, 30));
        assertEquals("120x60", size(images.get(2)));
        assertEquals("320x" + WINDOW_HEIGHT, size(images.get(3)));
        assertEquals(dialogView.getWidth() + "x" + dialogView.getHeight(), size(images.get(4)));
    }

    @Test
    public void scrollRootIsTheViewThenTheIdThenTheMatcher() throws Exception {
        scenario = TestHost.launch(activity -> {
            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            for (int id : new int[]{S1, S2}) {
                ScrollView scroll = new ScrollView(activity);
                scroll.setId(id);
                LinearLayout column = new LinearLayout(activity);
                column.setOrientation(LinearLayout.VERTICAL);
                // Only the first, auto-detected one has more content than it shows.
                box(column, View.NO_ID, Color.GREEN, 100, id == S1 ? 290 : 90);
                scroll.addView(column);
                // S1 holds 10 + 290 = 300 px of content in 150 px and can scroll; S2 holds 10 + 90
                // = 100 px and cannot.
                root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 150));
            }
            activity.setContentView(root);
        });
        Eyes eyes = open(new Eyes(), "Scroll root");
        // With no scroll root given, the scrollable S1 is found and stitched, so this image is
        // taller than the window.
        eyes.check(Target.window().fully());
        // A view and an id are both set: the view S2 takes precedence over the later id S1, so
        // nothing scrolls and the image is one window high.
        eyes.check(Target.window().fully().scrollRootElement(view(S2)).scrollRootElement(S1));
        // An id and a matcher: the id S2 wins over the matcher on S1.
        eyes.check(Target.window().fully().scrollRootElement(S2).scrollRootElement(withId(S1)));
        // The matcher alone selects S2, again giving a window-high image.
        eyes.check(Target.window().fully().scrollRootElement(withId(S2)));
        List<Bitmap> images = checkpoints(eyes.close(false));

        assertTrue(images.get(0).getHeight() > WINDOW_HEIGHT);
        // Steps 1 to 3 all used S2, which hides nothing, so each is exactly one window high.
        for (Bitmap image : images.subList(1, 4)) {
            assertEquals(WINDOW_HEIGHT, image.getHeight());
        }
    }

    /**
     * Content twice as tall as the 414 rows the padded scroll view shows, in bands of 69 rows,
     * stitched with the default overlap of 50.
     */
    @Test
    public void fullPageStitchesEveryRowOfAPaddedScrollViewOnce() throws Exception {
        // Eight colours cycled over twelve bands, so band i has colors[i % 8] and bands 8 to 11
        // repeat the first four.
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA, Color.BLACK, Color.GRAY};
        ScrollView[] scroll = new ScrollView[1];
        scenario = TestHost.launch(activity -> {
            scroll[0] = new ScrollView(activity);
            // 20 px of padding at top and bottom inside the scroll view, which the stitched image
            // must keep once each.
            scroll[0].setPadding(0, 20, 0, 20);
            LinearLayout column = new LinearLayout(activity);
            column.setOrientation(LinearLayout.VERTICAL);
            for (int i = 0; i < 12; i++) {
                View band = new View(activity);
                band.setBackgroundColor(colors[i % colors.length]);
                // Twelve bands of 69 rows make 828 rows of content.
                column.addView(band, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 69));
            }
            scroll[0].addView(column);
            activity.setContentView(scroll[0]);
        });
        Eyes eyes = open(new Eyes(), "Full page");
        eyes.check(Target.window().fully());
        Bitmap image = checkpoints(eyes.close(false)).get(0);

        // The action bar, then the top padding, the content and the bottom padding, each once.
        assertEquals(ACTION_BAR + 20 + 828 + 20, image.getHeight());
        // Row y must show band y / 69, e.g. row 552 is band 8, colors[0], red; a row stitched
        // twice or skipped would shift every band below it. Column 5 lies inside every band.
        for (int y = 0; y < 828; y++) {
            assertEquals("content row " + y, colors[y / 69 % colors.length], image.getPixel(5, ACTION_BAR + 20 + y));
        }
        // Waits for pending main-thread work before the scroll position is read.
        InstrumentationRegistry.getInstrumentation().waitForIdleSync();
        // The check scrolls while stitching; the scroll view is expected back at offset 0
        // afterwards.
        assertEquals(0, scroll[0].getScrollY());
    }

    @Test
    public void bitmapTargetWorksOnlyWithTheClassicRunner() throws Exception {
        launchScrollingColumn(column -> box(column, A, Color.RED, 100, 40));
        // A 30x20 bitmap filled with green is the target itself, independent of the screen.
        Bitmap bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);

        Eyes classic = open(new Eyes(), "Bitmap");
        // The classic Eyes sends the bitmap as the step image: 30x20 and green at its centre (15,
        // 10).
        classic.check(Target.image(bitmap));
        Bitmap image = checkpoints(classic.close(false)).get(0);
        assertEquals("30x20", size(image));
        assertEquals(Color.GREEN, image.getPixel(15, 10));

        // A grid runner on the same server; its Eyes gets one mobile device in the configuration
        // before open.
        VisualGridRunner runner = new VisualGridRunner(new RunnerOptions().setServerUrl(server.getUrl()).setApiKey("key"));
        Eyes grid = new Eyes(runner);
        Configuration configuration = grid.getConfiguration();
        configuration.addMobileDevice(new AndroidDeviceInfo("Pixel 4"));
        grid.setConfiguration(configuration);
        grid.open("App", "Bitmap on the grid");
        // An image target is refused on the grid with an EyesException whose message names
        // ClassicRunner.
        EyesException error = assertThrows(EyesException.class, () -> grid.check(Target.image(bitmap)));
        assertTrue(error.getMessage().contains("ClassicRunner"));
        // The grid test is still closed and the runner's results collected without throwing, so no
        // session is left open.
        grid.close(false);
        runner.getAllTestResults(false);
    }

    /**
     * One check per kind of region by Matcher, each on a change that only its own kind decides:
     * the padded ignore region covers a change just below its view, the layout region lets a
     * recoloured view pass, and under match level NONE the content region catches a change of
     * brightness and the strict region one of colour alone.
     */
    @Test
    public void matcherRegionsAreFoundAtCheckTimeOnACopyOfTheSettings() throws Exception {
        // Five view ids: ignored is black and 30 high, below is a 10 px red strip under it, the
        // other three are red and 30 high; all are 60 wide with 10 px margins.
        final int ignored = 201, below = 202, layout = 203, content = 204, strict = 205;
        // Built once and reused by both runs and both checks of each pair. The ignore padding of
        // 20 reaches over the 10 px margin and the 10 px strip under the ignored view.
        EspressoCheckSettings[] settings = {
                (EspressoCheckSettings) Target.window().ignore(withId(ignored), new Padding(0, 0, 0, 20)),
                (EspressoCheckSettings) Target.window().layout(withId(layout)),
                (EspressoCheckSettings) Target.window().matchLevel(MatchLevel.NONE).content(withId(content)),
                (EspressoCheckSettings) Target.window().matchLevel(MatchLevel.NONE).strict(withId(strict))};
        // changed[i] is the view that settings[i] must judge; its colour is changed only while
        // that pair of checks runs.
        int[] changed = {below, layout, content, strict};
        // Red becomes blue (other brightness) except for the strict view: grey of red's brightness.
        int[] changedColor = {Color.BLUE, Color.BLUE, Color.BLUE, Color.rgb(76, 76, 76)};
        List<Boolean> verdicts = null;
        // Run 0 keeps every view red and stores the baseline; run 1 applies the changes, and only
        // its verdicts survive the loop.
        for (int run = 0; run < 2; run++) {
            scenario = TestHost.launch(activity -> {
                LinearLayout column = new LinearLayout(activity);
                column.setOrientation(LinearLayout.VERTICAL);
                for (int id : new int[]{ignored, below, layout, content, strict}) {
                    box(column, id, id == ignored ? Color.BLACK : Color.RED, 60, id == below ? 10 : 30);
                }
                activity.setContentView(column);
            });
            Eyes eyes = open(new Eyes(), "Regions by matcher");
            for (int i = 0; i < settings.length; i++) {
                View view = view(changed[i]);
                int color = run == 0 ? Color.RED : changedColor[i];
                // Colours are set on the main thread and restored right after the pair, so each
                // pair sees just its own change.
                InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> view.setBackgroundColor(color));
                eyes.check(settings[i]);
                // The same settings object is checked twice, and both checks must resolve the
                // matcher again and give the same verdict.
                eyes.check(settings[i]);
                InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> view.setBackgroundColor(Color.RED));
            }
            TestResults results = eyes.close(false);
            // Closed here and nulled so the next launch starts fresh and stop does not close it
            // again.
            scenario.close();
            scenario = null;
            verdicts = new ArrayList<>();
            for (JsonNode output : outputs(results)) {
                verdicts.add(output.get("isMatching").asBoolean());
            }
        }
        // Eight outputs, two per settings: the ignore and layout regions let the change pass,
        // while the content and strict regions under level NONE catch it.
        assertEquals(List.of(true, true, true, true, false, false, false, false), verdicts);
        // Each check resolved its selectors on a copy, so the settings hold no regions.
        for (EspressoCheckSettings original : settings) {
            assertEquals(0, original.getIgnoreRegions().length + original.getLayoutRegions().length
                    + original.getContentRegions().length + original.getStrictRegions().length);
        }
    }

    @Test
    public void nmlScreenshotProviderChecksTheWholeWindowForViewAndRegionTargets() throws Exception {
        // The same blue 120x60 box B as in the dispatch test.
        launchScrollingColumn(column -> box(column, B, Color.BLUE, 120, 60));
        Eyes eyes = new Eyes();
        Configuration configuration = eyes.getConfiguration();
        // With the NML screenshot provider on, neither the view nor the Region crops the image:
        // both steps are the full 320x470 window.
        configuration.setNMLScreenshotProvider(true);
        eyes.setConfiguration(configuration);
        open(eyes, "NML");
        eyes.check(Target.region(view(B)));
        eyes.check(Target.region(new Region(50, 30, 0, 0)));
        List<Bitmap> images = checkpoints(eyes.close(false));
        assertEquals(2, images.size());
        for (Bitmap image : images) {
            assertEquals("320x" + WINDOW_HEIGHT, size(image));
        }
    }
}
