/*
 * Runs AndroidXComponentsProvider under Robolectric with native graphics against activities
 * launched through TestHost, each test building the view tree it needs. provider(statusBar) gives
 * a provider whose status-bar reading is fixed, and that height drives the expected coordinates:
 * the box from box(...) sits at (10, 86) on the screen, which becomes row 62 of the viewport under
 * a 24-high bar. The tests cover the resumed activity, viewport size and capture, view lookup by
 * id and matcher in scrolled content, dialog and popup windows, region offsets with padding,
 * content under the bars, grid heights and stitching. Any scenario left open is closed after the
 * test.
 */
package com.applitools.eyes.android.components;

import static androidx.test.espresso.matcher.ViewMatchers.withId;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import androidx.test.core.app.ActivityScenario;
import androidx.test.platform.app.InstrumentationRegistry;

import com.applitools.eyes.android.common.AccessibilityRegionType;
import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.common.ScreenshotMode;
import com.applitools.eyes.android.common.config.Configuration;
import com.applitools.eyes.android.common.config.IConfigurationGetter;
import com.applitools.eyes.android.common.config.IConfigurationProvider;
import com.applitools.eyes.android.common.config.IConfigurationSetter;
import com.applitools.eyes.android.common.exceptions.EyesException;
import com.applitools.eyes.android.common.logger.Logger;
import com.applitools.eyes.android.components.androidx.AndroidXComponentsProvider;
import com.applitools.eyes.android.core.IEspressoEyes;
import com.applitools.eyes.android.espresso.AccessibilityRegionBySelector;
import com.applitools.eyes.android.espresso.TestHost;
import com.applitools.eyes.android.espresso.fluent.EspressoCheckSettings;
import com.applitools.eyes.android.espresso.fluent.Padding;
import com.applitools.eyes.android.espresso.fluent.Target;
import com.applitools.eyes.android.espresso.regions.SimpleRegionBySelector;
import com.applitools.eyes.android.espresso.utils.LocationUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.lang.reflect.Proxy;
import java.util.List;

/**
 * The Android side that every job rests on, built as the SDK builds it. The host's default display
 * is 320x470 with an action bar 56 high over the content.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class ComponentsProviderTest {
    /**
     * View ids; NOTHING is never given to a view, so lookups with it find nothing.
     */
    private static final int BOX = 11, FAR = 12, NOTHING = 13;
    private static final int ACTION_BAR = 56;
    /**
     * Set to null by a test that closes the activity itself, so the after-hook does not close it
     * again.
     */
    private ActivityScenario<Activity> scenario;

    @After
    public void closeActivity() {
        if (scenario != null) {
            scenario.close();
        }
    }

    /**
     * The provider as EspressoEyes builds it. The host has no system UI for the provider to read
     * the status bar from, so a height other than -1 stands in for that reading.
     */
    private static AndroidXComponentsProvider provider(int statusBar) {
        // One Configuration serves as both getter and setter, so a setting written through the
        // provider reads back the same.
        Configuration configuration = new Configuration();
        AndroidXComponentsProvider provider = new AndroidXComponentsProvider(new Logger()) {
            @Override
            protected int getStatusBarHeightFromNotificationPanel() {
                return statusBar;
            }
        };
        provider.setConfigurationProvider(new IConfigurationProvider() {
            @Override
            public IConfigurationGetter get() {
                return configuration;
            }

            @Override
            public IConfigurationSetter set() {
                return configuration;
            }
        });
        return provider;
    }

    /** A red 100x40 box 10 px in and 30 px down from the content's top left corner. */
    private static View box(Activity activity, int id) {
        View box = new View(activity);
        box.setId(id);
        box.setBackgroundColor(Color.RED);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(100, 40);
        // With the 56-high action bar above the content, the box's top left lies at (10, 56 + 30)
        // = (10, 86) on the screen.
        params.setMargins(10, 30, 0, 0);
        box.setLayoutParams(params);
        return box;
    }

    private void launchBox() {
        scenario = TestHost.launch(activity -> {
            LinearLayout column = new LinearLayout(activity);
            column.setOrientation(LinearLayout.VERTICAL);
            column.addView(box(activity, BOX));
            activity.setContentView(column);
        });
    }

    private Activity activity() {
        Activity[] activity = new Activity[1];
        // onActivity runs the callback on the main thread before returning; the one-element array
        // carries the activity out of the lambda.
        scenario.onActivity(current -> activity[0] = current);
        return activity[0];
    }

    @Test
    public void resumedActivityViewportAndWindowBitmapLeaveOutTheStatusBar() {
        launchBox();
        AndroidXComponentsProvider provider = provider(24);
        Activity activity = provider.getCurrentActivity();
        assertSame(activity(), activity);
        // 470 display rows minus the 24-row status bar give 446.
        assertEquals("320x446", provider.getViewportSize().toString());

        Bitmap window = provider.captureViewportScreenshot(activity, false, true, false, false);
        assertEquals(320, window.getWidth());
        assertEquals(446, window.getHeight());
        // The box's first row, 56 + 30 down the screen, is 24 rows higher in the bitmap.
        assertEquals(Color.RED, window.getPixel(50, ACTION_BAR + 30 - 24));
        // The row just above is not red, so the crop removes exactly 24 rows.
        assertNotEquals(Color.RED, window.getPixel(50, ACTION_BAR + 30 - 25));

        scenario.close();
        scenario = null;
        // With the activity closed, no activity is resumed and the lookup throws instead of
        // returning null.
        assertThrows(EyesException.class, provider::getCurrentActivity);
    }

    @Test
    public void findsViewsByIdAndByMatcherAtTheirPlaceInTheWholeScrolledContent() {
        scenario = TestHost.launch(activity -> {
            ScrollView scroll = new ScrollView(activity);
            LinearLayout column = new LinearLayout(activity);
            column.setOrientation(LinearLayout.VERTICAL);
            column.addView(box(activity, BOX));
            // A 600-high spacer pushes FAR below the 470-high screen, so it is off screen until
            // scrolled to.
            column.addView(new View(activity), new LinearLayout.LayoutParams(10, 600));
            column.addView(box(activity, FAR));
            scroll.addView(column);
            activity.setContentView(scroll);
        });
        AndroidXComponentsProvider provider = provider(-1);

        assertSame(activity().findViewById(BOX), provider.findView(BOX));
        ViewAndLocation near = provider.findView(withId(BOX));
        assertSame(activity().findViewById(BOX), near.getView());
        // The location is left, top, width, height: 10, 56 + 30, and the box's 100x40.
        assertArrayEquals(new int[]{10, ACTION_BAR + 30, 100, 40}, near.getLocation());
        // FAR is found only after a page is scrolled, yet is placed where it lies in the content.
        ViewAndLocation far = provider.findView(withId(FAR));
        assertSame(activity().findViewById(FAR), far.getView());
        // 86 + 40 (BOX) + 600 (spacer) + 30 (FAR's margin) = 756, its place in the content rather
        // than on the scrolled screen.
        assertArrayEquals(new int[]{10, ACTION_BAR + 30 + 40 + 600 + 30, 100, 40}, far.getLocation());
        // A matcher that fits no view gives null rather than an exception.
        assertNull(provider.findView(withId(NOTHING)));
        ScrollView scroll = (ScrollView) ((ViewGroup) activity().findViewById(android.R.id.content)).getChildAt(0);
        InstrumentationRegistry.getInstrumentation().waitForIdleSync();
        // After the lookups the scroll view is back at offset 0, so searching leaves the screen as
        // it found it.
        assertEquals(0, scroll.getScrollY());
    }

    @Test
    public void findsAShownDialogAndAShownPopupPanel() {
        launchBox();
        AndroidXComponentsProvider provider = provider(-1);
        // No dialog or popup is shown yet.
        assertNull(provider.getDialogView());
        assertNull(provider.getPopupView());

        AlertDialog[] dialog = new AlertDialog[1];
        PopupWindow[] popup = new PopupWindow[1];
        Activity activity = activity();
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            // The dialog is shown on the main thread, and runOnMainSync waits until that is done
            // before the lookup.
            dialog[0] = new AlertDialog.Builder(activity).setMessage("Dialog").show();
        });
        // The provider returns the decor view of the dialog's window.
        assertSame(dialog[0].getWindow().getDecorView(), provider.getDialogView());
        assertNull(provider.getPopupView());

        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            dialog[0].dismiss();
            popup[0] = new PopupWindow(new View(activity), 80, 40);
            // The sub-panel type of the list popups (menus, drop-downs) of the support library.
            popup[0].setWindowLayoutType(WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);
            // Anchored to BOX's window with gravity 0 at (0, 0).
            popup[0].showAtLocation((View) activity.findViewById(BOX), 0, 0, 0);
        });
        // The popup is matched by the root of its content view; with the dialog dismissed,
        // getDialogView is null again.
        assertSame(popup[0].getContentView().getRootView(), provider.getPopupView());
        assertNull(provider.getDialogView());
        // Dismissed so no popup window stays open past the test.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(popup[0]::dismiss);
    }

    /**
     * The box lies at (10, 86) on the screen, its content under a status bar 24 high, or under
     * one 100 high, which covers the top of the content.
     */
    @Test
    public void regionsOfViewsLeaveOutTheStatusBarUnlessContentIsDrawnUnderIt() {
        launchBox();
        AndroidXComponentsProvider provider = provider(24);
        Padding padding = new Padding(5, 6, 7, 8);
        // The box at (10, 86) grows by the padding: x 10 - 5 = 5, y 86 - 6 = 80 less the 24-row
        // bar = 56, width 5 + 100 + 7 = 112, height 6 + 40 + 8 = 54.
        assertEquals("(5, 56) 112x54", region(Target.window(), provider, padding));
        // In a dialog or popup check, the region is measured in its own window.
        assertEquals("(5, 80) 112x54", region((EspressoCheckSettings) Target.window().dialog(), provider, padding));
        // The box's own location, without padding: 86 - 24 = 62.
        assertEquals("(10, 62)", LocationUtils.getLocation(activity().findViewById(BOX), provider).toString());
        // A proxy whose every method returns the provider, so the selector gets it whichever
        // method it calls on the eyes.
        IEspressoEyes eyes = (IEspressoEyes) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IEspressoEyes.class}, (proxy, method, args) -> provider);
        // The accessibility region takes no padding: the bare 100x40 box at (10, 62).
        assertEquals("[(10, 62) 100x40 LargeText]", new AccessibilityRegionBySelector(
                withId(BOX), AccessibilityRegionType.LargeText).getRegions(eyes).toString());

        // A 100-high bar covers the content's top, so the content counts as drawn under it and 80
        // is kept unshifted.
        assertEquals("(5, 80) 112x54", region(Target.window(), provider(100), padding));
    }

    private static String region(EspressoCheckSettings settings, AndroidXComponentsProvider provider, Padding padding) {
        // The selector matches only BOX, so exactly one region is expected.
        List<Region> regions = new SimpleRegionBySelector(settings, provider, withId(BOX), padding).getRegions();
        assertEquals(1, regions.size());
        return regions.get(0).toString();
    }

    @Test
    public void contentIsUnderBothBarsOnlyWhenEachCoversIt() {
        launchBox();
        // A window that ends well above the navigation bar.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> activity().getWindow().setLayout(320, 200));
        InstrumentationRegistry.getInstrumentation().waitForIdleSync();
        // Both calls use a 100-high status bar and the 200-high window, and differ only in their
        // second argument.
        assertTrue(provider(100).isContentUnderBars(activity(), 1));
        assertFalse(provider(100).isContentUnderBars(activity(), 3));
    }

    @Test
    public void aViewportCaptureOnTheMainThreadDoesNotWaitForItself() {
        launchBox();
        AndroidXComponentsProvider provider = provider(24);
        Activity activity = activity();
        long[] took = new long[1];
        Bitmap[] window = new Bitmap[1];
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            // Timed on the main thread; a capture that waited for the main thread it runs on would
            // not finish within the 5 second bound.
            long start = System.currentTimeMillis();
            window[0] = provider.captureViewportScreenshot(activity, false, true, false, false);
            took[0] = System.currentTimeMillis() - start;
        });
        // The same 446-row viewport as when captured off the main thread.
        assertEquals(446, window[0].getHeight());
        assertTrue(took[0] + " ms", took[0] < 5000);
    }

    /** A TextureView shows black while it has no surface, at its place on the screen. */
    @Test
    public void aTextureViewIsPaintedWhereTheCropLeftItsRows() {
        scenario = TestHost.launch(activity -> {
            LinearLayout column = new LinearLayout(activity);
            column.setOrientation(LinearLayout.VERTICAL);
            column.setBackgroundColor(Color.WHITE);
            // A 30-high spacer puts the TextureView's rows at 30 to 70 of the content.
            column.addView(new View(activity), new LinearLayout.LayoutParams(10, 30));
            column.addView(new TextureView(activity), new LinearLayout.LayoutParams(100, 40));
            activity.setContentView(column);
        });
        // With the status bar kept, the crop keeps the action bar too.
        Bitmap window = provider(24).captureViewportScreenshot(activity(), true, false, false, false);
        // Row 56 + 30, the TextureView's first row in this bitmap, is black.
        assertEquals(Color.BLACK, window.getPixel(50, ACTION_BAR + 30));
        // Row 30 lies above the TextureView in this bitmap, so it is not black.
        assertNotEquals(Color.BLACK, window.getPixel(50, 30));
    }

    @Test
    public void aGridOfFullRowsCountsEachRowOnce() throws Exception {
        scenario = TestHost.launch(activity -> {
            GridView grid = new GridView(activity);
            grid.setId(BOX);
            grid.setNumColumns(3);
            // Six items in three columns make two rows of 50; resource 0 is never inflated because
            // getView is overridden.
            grid.setAdapter(new ArrayAdapter<String>(activity, 0, List.of("1", "2", "3", "4", "5", "6")) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View item = new View(parent.getContext());
                    item.setMinimumHeight(50);
                    return item;
                }
            });
            activity.setContentView(grid);
        });
        // 2 rows of 50 = 100; counting each item instead would give 6 x 50 = 300.
        assertEquals(100, provider(-1).getFullScrollableHeight(activity(), activity().findViewById(BOX)));
    }

    /** 300 rows in a 200 high view, with an overlap of 50, end at a step of 150 and where the scroll stops. */
    @Test
    public void stitchingAViewWhoseRowsEndWithAStepAddsNoFrameBeyondThem() {
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA};
        scenario = TestHost.launch(activity -> {
            LinearLayout column = new LinearLayout(activity);
            column.setOrientation(LinearLayout.VERTICAL);
            for (int color : colors) {
                View block = new View(activity);
                block.setBackgroundColor(color);
                // Six 50-high blocks give 300 rows inside a 200-high scroll view.
                column.addView(block, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 50));
            }
            ScrollView scroll = new ScrollView(activity);
            scroll.setId(BOX);
            scroll.addView(column);
            LinearLayout root = new LinearLayout(activity);
            root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 200));
            activity.setContentView(root);
        });
        Bitmap stitched = provider(-1).getBitmapFromView(activity().findViewById(BOX), false, true, 50, ScreenshotMode.DEFAULT);
        // The stitched height must equal the 6 x 50 = 300 content rows, with nothing added past
        // the last.
        assertEquals(colors.length * 50, stitched.getHeight());
        for (int i = 0; i < colors.length; i++) {
            // Samples the middle of each block, checking that each color appears at its own 50-row
            // band, in order.
            assertEquals(colors[i], stitched.getPixel(10, i * 50 + 25));
        }
    }
}
