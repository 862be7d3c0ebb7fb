/*
 * Tests the classic runner's map and bitmap capture, log handlers and debug screenshots under
 * Robolectric, each against a VisualServerStub created before the test and stopped after it. Each
 * test launches an activity through TestHost.launch, opens an Eyes bound to the stub, runs checks
 * and closes. The activity is closed before the stub stops.
 */
package com.applitools.eyes.android.espresso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import androidx.test.core.app.ActivityScenario;

import com.applitools.eyes.android.common.TestResults;
import com.applitools.eyes.android.common.TestResultsStatus;
import com.applitools.eyes.android.common.exceptions.ObjectNotFoundException;
import com.applitools.eyes.android.espresso.exceptions.GoogleMapScreenshotTimeoutException;
import com.applitools.eyes.android.espresso.fluent.Target;
import com.applitools.eyes.android.espresso.logger.FileLogHandler;
import com.google.android.gms.maps.MapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import local.stubs.server.VisualServerStub;

/**
 * The classic runner's other capture sources (a map, a bitmap) and what a test leaves behind: log
 * messages and debug screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class CaptureSourcesTest {
    /**
     * Id of the MapView; MAP + 1 matches no view.
     */
    private static final int MAP = 0x7f0a0010;

    private VisualServerStub server;
    private ActivityScenario<Activity> scenario;

    @Before
    public void startServer() throws Exception {
        server = VisualServerStub.start(0);
    }

    @After
    public void stopServer() {
        if (scenario != null) {
            scenario.close();
        }
        server.stop();
    }

    private void showRed() {
        scenario = TestHost.launch(activity -> {
            View view = new View(activity);
            view.setBackgroundColor(Color.RED);
            activity.setContentView(view);
        });
    }

    private Eyes eyes() {
        Eyes eyes = new Eyes();
        eyes.setServerUrl(URI.create(server.getUrl()));
        eyes.setApiKey("key");
        return eyes;
    }

    private static DisplayMetrics screen() {
        return RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
    }

    /**
     * This host has no Play services: a MapView never hands over its map, so the check times out
     * after the given wait (map fragments cannot even be created here).
     */
    @Test
    public void googleMapViewCheckTimesOutWithoutPlayServicesAndFailsOnAnUnknownId() {
        scenario = TestHost.launch(activity -> {
            FrameLayout root = new FrameLayout(activity);
            MapView map = new MapView(activity);
            map.setId(MAP);
            root.addView(map, new FrameLayout.LayoutParams(200, 200));
            activity.setContentView(root);
        });
        Eyes eyes = eyes();
        eyes.open("App", "Map");
        long start = System.currentTimeMillis();
        // The 300 ms passed here replaces the default wait for the map.
        assertThrows(GoogleMapScreenshotTimeoutException.class, () -> eyes.checkGoogleMapView(MAP, "map", 300));
        long waited = System.currentTimeMillis() - start;
        // The elapsed time must be at least the requested 300 ms but below
        // Eyes.GOOGLE_MAP_SCREENSHOT_TIMEOUT, which shows the per-call wait was used instead of
        // the default.
        assertTrue("waited " + waited, waited >= 300 && waited < Eyes.GOOGLE_MAP_SCREENSHOT_TIMEOUT);
        // An unknown id fails with ObjectNotFoundException rather than waiting for a map.
        assertThrows(ObjectNotFoundException.class, () -> eyes.checkGoogleMapView(MAP + 1, "missing", 300));
        // Neither failed map check recorded a step.
        assertEquals(0, eyes.close(false).getSteps());
    }

    /**
     * Every call opens a new session with the same app and test names, so successive calls in one
     * test are compared with the baseline kept by the same stub; the bitmap is a 60x40 fill of the
     * given colour.
     */
    private TestResults checkBitmap(int color) {
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        Eyes eyes = eyes();
        eyes.open("App", "Bitmap");
        eyes.check("bitmap", Target.image(bitmap));
        return eyes.close(false);
    }

    @Test
    public void bitmapCheckIsTheBitmapItselfAndMismatchesWhenItChanges() throws Exception {
        showRed();
        TestResults first = checkBitmap(Color.BLUE);
        // The first session stores the bitmap unchanged as its checkpoint: same size and colour.
        BufferedImage image = TestHost.checkpoint(TestHost.sessionResults(first), 0);
        assertEquals("60x40", image.getWidth() + "x" + image.getHeight());
        assertEquals(Color.BLUE, image.getRGB(30, 20));

        // An identical second bitmap passes against the first run's baseline.
        assertEquals(TestResultsStatus.Passed, checkBitmap(Color.BLUE).getStatus());
        TestResults changed = checkBitmap(Color.GREEN);
        // A green bitmap against the blue baseline is left Unresolved, with its single step
        // counted as a mismatch.
        assertEquals(TestResultsStatus.Unresolved, changed.getStatus());
        assertEquals(1, changed.getMismatches());
    }

    @Test
    public void logHandlersReceiveTheSessionMessages() throws Exception {
        showRed();
        List<String> messages = new ArrayList<>();
        Eyes eyes = eyes();
        // TestHost.logInto collects every message the session logs into the list.
        eyes.setLogHandler(TestHost.logInto(messages));
        eyes.open("App", "Logged");
        eyes.checkWindow("main");
        eyes.close(false);
        assertTrue(messages.contains("CheckWindow('main')"));
        assertTrue(messages.stream().anyMatch(message -> message.startsWith("Opening test 'Logged' of 'App'")));

        eyes.setLogHandler(new FileLogHandler("capture.log", false, true));
        eyes.open("App", "Logged to a file");
        eyes.close(false);
        // The file handler writes under applitools/logs in external storage, where this reads it
        // back.
        File log = new File(Environment.getExternalStorageDirectory(), "applitools/logs/capture.log");
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)
                .contains("Opening test 'Logged to a file' of 'App'"));
    }

    @Test
    public void debugScreenshotsAreSavedOnlyWithStoragePermission() throws Exception {
        showRed();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        Eyes eyes = eyes();
        eyes.setSaveDebugScreenshots(true);
        eyes.open("App", "Debug");
        eyes.checkWindow("denied");
        eyes.close(false);
        // Without the storage permission nothing is written: Downloads is either absent or empty.
        assertFalse(downloads.exists() && downloads.list().length > 0);

        // Grants WRITE_EXTERNAL_STORAGE on Robolectric's shadow of the application, so the second
        // session may save.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        eyes.setSaveDebugScreenshots(true);
        eyes.open("App", "Debug");
        eyes.checkWindow("main");
        eyes.close(false);
        File[] folders = downloads.listFiles();
        // Exactly one folder appears for the one saved session, and it holds the first check's
        // file named with the tag "main".
        assertEquals(1, folders.length);
        BufferedImage image = ImageIO.read(new File(folders[0], "001_check_main.png"));
        // The saved debug screenshot is the whole screen.
        assertEquals(screen().widthPixels + "x" + screen().heightPixels, image.getWidth() + "x" + image.getHeight());
    }
}
