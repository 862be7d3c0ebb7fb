/*
 * Runs one test name three times against one local server to show a plain window check going from
 * a new baseline to a pass and then to a difference. Each run launches a fresh activity, opens a
 * standalone Eyes, checks the window once and closes without throwing, so results come back as
 * values. The server is started per test method and keeps the baseline between the runs.
 */
package com.applitools.eyes.android.espresso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Color;
import android.widget.TextView;

import com.applitools.eyes.android.common.TestResults;
import com.applitools.eyes.android.common.TestResultsStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import androidx.test.core.app.ActivityScenario;

import java.net.URI;

import local.stubs.server.VisualServerStub;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class ClassicFlowTest {
    private VisualServerStub server;

    @Before
    public void startServer() throws Exception {
        server = VisualServerStub.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * A red TextView carrying the given text fills the activity, so only the text differs between
     * runs.
     */
    private TestResults runOnce(String text) {
        ActivityScenario<Activity> scenario = TestHost.launch(activity -> {
            TextView title = new TextView(activity);
            title.setText(text);
            title.setBackgroundColor(Color.RED);
            activity.setContentView(title);
        });

        Eyes eyes = new Eyes();
        eyes.setServerUrl(URI.create(server.getUrl()));
        eyes.setApiKey("key");
        eyes.open("App", "Classic flow");
        eyes.checkWindow("main");
        // close(false) returns the results even for a new or unresolved test instead of throwing.
        TestResults results = eyes.close(false);
        scenario.close();
        return results;
    }

    @Test
    public void newThenPassedThenUnresolvedOnChange() {
        TestResults first = runOnce("Hello");
        assertTrue(first.isNew());
        TestResults second = runOnce("Hello");
        assertFalse(second.isNew());
        assertEquals(TestResultsStatus.Passed, second.getStatus());
        // Only the text changed, giving one mismatching step and an Unresolved status.
        TestResults third = runOnce("Changed");
        assertEquals(TestResultsStatus.Unresolved, third.getStatus());
        assertEquals(1, third.getMismatches());
    }
}
