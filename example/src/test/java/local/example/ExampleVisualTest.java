/*
 * Runs the example app under Robolectric and checks its screens with the Eyes SDK. First it picks
 * the server and sets the title. Then it registers the activity and a permission with Robolectric
 * and launches the activity. Next it opens a session, runs the checks in a fixed order, closes the
 * session and prints its result. Last it prints the runner's summary. The outer finally stops the
 * in-process server whether or not the checks threw.
 */
package local.example;

import static androidx.test.espresso.Espresso.onView;
import static androidx.test.espresso.action.ViewActions.click;
import static androidx.test.espresso.matcher.ViewMatchers.withId;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.graphics.Color;

import androidx.test.core.app.ActivityScenario;
import androidx.test.platform.app.InstrumentationRegistry;

import com.applitools.eyes.android.common.BatchInfo;
import com.applitools.eyes.android.common.MatchLevel;
import com.applitools.eyes.android.common.TestResultContainer;
import com.applitools.eyes.android.common.TestResults;
import com.applitools.eyes.android.common.TestResultsSummary;
import com.applitools.eyes.android.common.config.Configuration;
import com.applitools.eyes.android.espresso.ClassicRunner;
import com.applitools.eyes.android.espresso.Eyes;
import com.applitools.eyes.android.espresso.fluent.Target;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;

import local.stubs.server.VisualServerStub;

/**
 * The example's visual test, run as its users run one: an Espresso test of the app that checks its
 * screens against the server. Settings (system properties): example.serverUrl, the server to use
 * (else the server stand-in starts in-process, keeping its baselines under target/); example.title,
 * the title the app shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class ExampleVisualTest {

    @Test
    public void checkTheApp() throws Exception {
        String serverUrl = System.getProperty("example.serverUrl");
        VisualServerStub server = null;
        // An empty property is treated the same as a missing one, so the in-process server is
        // started on port 0 and its address is read back from getUrl.
        if (serverUrl == null || serverUrl.isEmpty()) {
            server = VisualServerStub.start(0, new File("target/example-baselines"));
            serverUrl = server.getUrl();
        }
        // This must happen before the launch, because onCreate reads the title; without the
        // property the current title stays.
        ExampleActivity.titleText = System.getProperty("example.title", ExampleActivity.titleText);

        // What the app's manifest declares; no build tool merges it into this Robolectric run.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // Registers the activity with Robolectric's package manager so that
        // ActivityScenario.launch can resolve it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(
                new ComponentName(RuntimeEnvironment.getApplication(), ExampleActivity.class));

        // The try-with-resources closes the scenario after the summary is printed and before the
        // in-process server is stopped.
        try (ActivityScenario<ExampleActivity> scenario = ActivityScenario.launch(ExampleActivity.class)) {
            ClassicRunner runner = new ClassicRunner();
            Eyes eyes = new Eyes(runner);
            // The configuration is read from the Eyes object, changed, and set back, all before
            // open is called.
            Configuration configuration = eyes.getConfiguration();
            configuration.setServerUrl(serverUrl);
            configuration.setApiKey("example-key");
            configuration.setAppName("Example app");
            configuration.setBatch(new BatchInfo("Example batch"));
            configuration.setMatchLevel(MatchLevel.STRICT);
            eyes.setConfiguration(configuration);

            try {
                eyes.open("Example app", "Example screens");
                eyes.checkWindow("Window");
                // Only the header region is compared, and the dialog button inside it is ignored,
                // so a change to that button's look does not count.
                eyes.check("Header without its button",
                        Target.region(withId(ExampleActivity.HEADER)).ignore(withId(ExampleActivity.DIALOG_BUTTON)));
                eyes.checkElement(ExampleActivity.IMAGE, "Image");
                eyes.check("Full page", Target.window().fully());

                // The Espresso click opens the alert dialog, which the next check captures.
                onView(withId(ExampleActivity.DIALOG_BUTTON)).perform(click());
                eyes.check("Dialog", Target.window().dialog());
                // runOnMainSync returns only after the main thread has run the empty task, so work
                // queued on the main thread before it has finished.
                InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> { });

                // This bitmap comes straight from shape in green instead of the app's orange, so
                // it is not taken from the screen.
                eyes.check("Bitmap", Target.image(ExampleActivity.shape(Color.rgb(0, 150, 70))));
                TestResults results = eyes.close(false);
                print(results);
            } finally {
                // Runs even when a check or close throws.
                eyes.abortIfNotClosed();
            }

            // In the shown EyesRunner, getAllTestResults collects the results and then closes
            // every batch registered so far, even if collecting throws.
            TestResultsSummary summary = runner.getAllTestResults(false);
            System.out.println("Runner summary: " + summary.size() + " test(s), " + summary.getPassed() + " passed, "
                    + summary.getUnresolved() + " unresolved, " + summary.getFailed() + " failed");
            for (TestResultContainer container : summary.getAllResults()) {
                System.out.println("  " + container.getTestResults().getName() + ": " + container.getTestResults().getStatus());
            }
        } finally {
            // server is null only when an external address was given, so only a server started
            // here is stopped.
            if (server != null) {
                server.stop();
            }
        }
    }

    /**
     * Prints one line with the test's status and its step and match counts.
     */
    private static void print(TestResults results) {
        System.out.println("Test '" + results.getName() + "': status " + results.getStatus()
                + ", new " + results.isNew() + ", steps " + results.getSteps() + ", matches " + results.getMatches()
                + ", mismatches " + results.getMismatches() + ", missing " + results.getMissing());
    }
}
