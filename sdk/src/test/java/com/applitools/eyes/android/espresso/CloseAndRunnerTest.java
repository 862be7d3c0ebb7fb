/*
 * Covers what close, abortIfNotClosed, the disabled flag and ClassicRunner report, using the local
 * server's session and batch records and the Eyes log. Most runs go through run, which launches an
 * activity with a text view, opens, checks the window a set number of times and closes. Tests
 * reuse a test name across runs, so the server's stored baseline decides whether a later run is
 * new, passed or unresolved. A fresh server per test keeps names from clashing between tests.
 */
package com.applitools.eyes.android.espresso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.app.Activity;
import android.graphics.Color;
import android.widget.TextView;

import androidx.test.core.app.ActivityScenario;

import com.applitools.eyes.android.common.EyesRunner;
import com.applitools.eyes.android.common.Region;
import com.applitools.eyes.android.common.TestResults;
import com.applitools.eyes.android.common.TestResultsStatus;
import com.applitools.eyes.android.common.TestResultsSummary;
import com.applitools.eyes.android.core.TestFailedException;
import com.applitools.eyes.android.espresso.fluent.Target;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import local.stubs.server.VisualServerStub;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class CloseAndRunnerTest {
    private VisualServerStub server;
    /**
     * Gathers the log lines of every Eyes made through eyes(), so the runner test can count
     * closeBatch calls across the whole test.
     */
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void startServer() throws Exception {
        server = VisualServerStub.start(0);
        // Eyes are made before the activity is launched, so the permission is granted here.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static ActivityScenario<Activity> launch(String text) {
        return TestHost.launch(activity -> {
            TextView title = new TextView(activity);
            title.setText(text);
            title.setBackgroundColor(Color.YELLOW);
            activity.setContentView(title);
        });
    }

    private Eyes eyes(EyesRunner runner) {
        // A null runner gives a standalone Eyes; otherwise the Eyes reports to that runner.
        Eyes eyes = runner == null ? new Eyes() : new Eyes(runner);
        eyes.setServerUrl(URI.create(server.getUrl()));
        eyes.setApiKey("key");
        eyes.setLogHandler(TestHost.logInto(log));
        return eyes;
    }

    private TestResults run(Eyes eyes, String testName, String text, int checks, boolean throwEx) {
        ActivityScenario<Activity> scenario = launch(text);
        try {
            eyes.open("App", testName);
            for (int i = 0; i < checks; i++) {
                eyes.checkWindow("step " + i);
            }
            return eyes.close(throwEx);
        } finally {
            // In finally so a close that throws still closes the activity.
            scenario.close();
        }
    }

    private TestResults run(String testName, String text) {
        return run(eyes(null), testName, text, 1, false);
    }

    @Test
    public void closeCountsTheStepsAndThrowsOnlyWhenAsked() {
        TestResults first = run(eyes(null), "counts", "Hello", 2, false);
        assertTrue(first.isNew());
        assertEquals(2, first.getSteps());
        // A new test counts as a failure when close is asked to throw.
        assertThrows(TestFailedException.class, () -> run(eyes(null), "new and thrown", "Hello", 1, true));

        // One check against a two-step baseline: the server still reports two steps, one matched
        // and one missing, and the test is Unresolved.
        TestResults fewer = run(eyes(null), "counts", "Hello", 1, false);
        assertFalse(fewer.isNew());
        assertEquals(TestResultsStatus.Unresolved, fewer.getStatus());
        assertEquals(2, fewer.getSteps());
        assertEquals(1, fewer.getMatches());
        assertEquals(1, fewer.getMissing());

        // Both steps match the baseline, so the throwing close returns normally.
        TestResults passed = run(eyes(null), "counts", "Hello", 2, true);
        assertEquals(TestResultsStatus.Passed, passed.getStatus());
        assertEquals(2, passed.getMatches());
        assertThrows(TestFailedException.class, () -> run(eyes(null), "counts", "Changed", 2, true));
    }

    @Test
    public void closeSavesNewTestsAndDifferencesOnlyWhenConfigured() {
        Eyes unsaved = eyes(null);
        // With saving of new tests off, the first run stores no baseline, so the next run of the
        // same name is still new and stores it.
        unsaved.setSaveNewTests(false);
        run(unsaved, "save", "Hello", 1, false);
        assertTrue(run("save", "Hello").isNew());

        // Unresolved results are not saved by default, so the baseline stays "Hello".
        assertEquals(1, run("save", "Changed").getMismatches());
        Eyes saveFailed = eyes(null);
        saveFailed.setSaveFailedTests(true);
        // With saveFailedTests on, the mismatch is still reported but "Changed" becomes the
        // baseline, so the next default run passes.
        assertEquals(1, run(saveFailed, "save", "Changed", 1, false).getMismatches());
        assertEquals(TestResultsStatus.Passed, run("save", "Changed").getStatus());
    }

    @Test
    public void abortIfNotClosedAbortsOnlyAnOpenTest() {
        ActivityScenario<Activity> scenario = launch("Hello");
        Eyes eyes = eyes(null);
        eyes.open("App", "abort");
        eyes.checkWindow();
        // Aborting an open test returns Failed results and the server marks the session aborted; a
        // second abort, with nothing open, returns null.
        TestResults aborted = eyes.abortIfNotClosed();
        assertEquals(TestResultsStatus.Failed, aborted.getStatus());
        assertTrue(server.getTestResults(aborted.getId()).get("isAborted").asBoolean());
        assertNull(eyes.abortIfNotClosed());

        // The same Eyes opened again and closed normally: abort then has nothing to end, and the
        // session is not marked aborted.
        eyes.open("App", "abort");
        eyes.checkWindow();
        TestResults closed = eyes.close(false);
        assertNull(eyes.abortIfNotClosed());
        assertFalse(server.getTestResults(closed.getId()).get("isAborted").asBoolean());
        scenario.close();
    }

    @Test
    public void disabledEyesIgnoresEveryCallAndContactsNoServer() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // A bare HTTP server on a system-chosen port counts every request and answers 500, so any
        // call a disabled Eyes made would be seen.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        http.start();
        ActivityScenario<Activity> scenario = launch("Hello");
        try {
            Eyes eyes = new Eyes();
            eyes.setServerUrl(URI.create("http://127.0.0.1:" + http.getAddress().getPort()));
            eyes.setApiKey("key");
            eyes.setIsDisabled(true);
            eyes.open("App", "disabled");
            eyes.checkWindow();
            eyes.checkRegion(new Region(10, 10, 0, 0));
            eyes.check(Target.window());
            // A disabled Eyes returns null from close and abort and sends no request at all.
            assertNull(eyes.close());
            assertNull(eyes.abortIfNotClosed());
            assertEquals(0, requests.get());
        } finally {
            scenario.close();
            http.stop(0);
        }
    }

    @Test
    public void classicRunnerSummarisesItsTestsAndClosesEachBatchOnce() {
        // Standalone runs first store baselines for both names, so the runner's "runner a" passes
        // and "runner b" has one mismatch.
        run("runner a", "Hello");
        run("runner b", "Hello");
        ClassicRunner runner = new ClassicRunner();
        TestResults a = run(eyes(runner), "runner a", "Hello", 1, false);
        TestResults b = run(eyes(runner), "runner b", "Changed", 1, false);

        // One unresolved test makes the throwing getAllTestResults fail, yet both batches are
        // already closed on the server.
        assertThrows(TestFailedException.class, () -> runner.getAllTestResults(true));
        assertTrue(server.getClosedBatchIds().contains(a.getBatchId()));
        assertTrue(server.getClosedBatchIds().contains(b.getBatchId()));

        TestResultsSummary summary = runner.getAllTestResults(false);
        assertEquals(2, summary.size());
        assertEquals(1, summary.getPassed());
        assertEquals(1, summary.getUnresolved());
        assertEquals(1, summary.getMismatches());
        // Exactly two closeBatch lines over the whole test, although getAllTestResults ran twice.
        assertEquals(2, log.stream().filter(line -> line.startsWith("closeBatch called with")).count());
    }
}
