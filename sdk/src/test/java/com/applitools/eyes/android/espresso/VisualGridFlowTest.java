/*
 * Runs the same one-check visual grid test twice in a row against a VisualServerStub and checks
 * the results for each of the two configured devices. runOnce launches a blue title screen, builds
 * a VisualGridRunner aimed at the server, opens Eyes with two mobile devices, checks the window
 * and closes, then collects the runner's summary before closing the activity. Both runs use the
 * same app and test name within one test method, so the assertions expect the second run to be
 * compared with what the first one stored: new on the first run, then not new and Passed on the
 * second. A new server is started before each test and stopped after it.
 */
package com.applitools.eyes.android.espresso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.widget.TextView;

import androidx.test.core.app.ActivityScenario;

import com.applitools.eyes.android.common.AndroidDeviceInfo;
import com.applitools.eyes.android.common.TestResultContainer;
import com.applitools.eyes.android.common.TestResultsStatus;
import com.applitools.eyes.android.common.TestResultsSummary;
import com.applitools.eyes.android.common.config.Configuration;
import com.applitools.eyes.android.espresso.visualgrid.RunnerOptions;
import com.applitools.eyes.android.espresso.visualgrid.VisualGridRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import local.stubs.server.VisualServerStub;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class VisualGridFlowTest {
    private VisualServerStub server;

    @Before
    public void startServer() throws Exception {
        server = VisualServerStub.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private TestResultsSummary runOnce() {
        ActivityScenario<Activity> scenario = TestHost.launch(activity -> {
            TextView title = new TextView(activity);
            title.setText("Grid");
            title.setBackgroundColor(Color.BLUE);
            activity.setContentView(title);
        });
        VisualGridRunner runner = new VisualGridRunner(new RunnerOptions().setServerUrl(server.getUrl()).setApiKey("key"));
        Eyes eyes = new Eyes(runner);
        Configuration configuration = eyes.getConfiguration();
        configuration.addMobileDevice(new AndroidDeviceInfo("Pixel 4"));
        configuration.addMobileDevice(new AndroidDeviceInfo("Galaxy S20"));
        eyes.setConfiguration(configuration);
        eyes.open("App", "Grid flow");
        eyes.checkWindow("main");
        // close(false) and getAllTestResults(false) pass false, so new or unresolved outcomes are
        // read from the returned summary instead of being thrown.
        eyes.close(false);
        TestResultsSummary summary = runner.getAllTestResults(false);
        scenario.close();
        return summary;
    }

    @Test
    public void eachDeviceIsNewThenPassed() {
        TestResultsSummary first = runOnce();
        // Two devices were added, so the summary holds one container per device.
        assertEquals(2, first.getAllResults().length);
        for (TestResultContainer container : first.getAllResults()) {
            assertTrue(container.getTestResults().isNew());
        }
        // Same screen, app and test name as the first run, so each device is now matched against
        // the stored result and must pass without being new.
        TestResultsSummary second = runOnce();
        for (TestResultContainer container : second.getAllResults()) {
            assertFalse(container.getTestResults().isNew());
            assertEquals(TestResultsStatus.Passed, container.getTestResults().getStatus());
        }
    }
}
