/*
 * Tests the visual grid runner's rules against a new VisualServerStub for each test: changed
 * screens, save options, refused bitmap targets, aborts without a snapshot, checks queued in races
 * with close or with the wait for results, a runner failure during that wait, job-info batching
 * and the concurrency limit. Most tests go through test(), which launches a cyan title screen,
 * opens Eyes on Phone A and Phone B with its log routed into the shared log list, and leaves
 * checking and closing to a body. Race tests override setVhsType of a device so that the runner
 * thread stops on latches at a chosen hand-out.
 */
package com.applitools.eyes.android.espresso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.test.core.app.ActivityScenario;

import com.applitools.eyes.android.common.AndroidDeviceInfo;
import com.applitools.eyes.android.common.TestResultContainer;
import com.applitools.eyes.android.common.TestResults;
import com.applitools.eyes.android.common.TestResultsStatus;
import com.applitools.eyes.android.common.TestResultsSummary;
import com.applitools.eyes.android.common.config.Configuration;
import com.applitools.eyes.android.common.exceptions.EyesException;
import com.applitools.eyes.android.common.logger.LogHandler;
import com.applitools.eyes.android.common.logger.Logger;
import com.applitools.eyes.android.common.network.ConnectionFactory;
import com.applitools.eyes.android.common.network.RestClient;
import com.applitools.eyes.android.espresso.fluent.Target;
import com.applitools.eyes.android.espresso.visualgrid.RunnerOptions;
import com.applitools.eyes.android.espresso.visualgrid.VisualGridRunner;
import com.applitools.eyes.android.espresso.visualgrid.service.JobInfoService;
import com.applitools.eyes.android.espresso.visualgrid.service.JobInfoServiceInput;
import com.applitools.eyes.android.espresso.visualgrid.service.JobInfoServiceOutput;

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
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import local.stubs.server.VisualServerStub;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class VisualGridRulesTest {
    private VisualServerStub server;
    /**
     * Written by the log handler of every Eyes opened through test(), possibly from the runner's
     * threads; readers iterate it inside synchronized (log), because Collections.synchronizedList
     * leaves locking during iteration to the caller.
     */
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    /**
     * Screen of the test in progress, kept in a field so a body can change its lifecycle state and
     * so test() can close it.
     */
    private ActivityScenario<Activity> scenario;

    @Before
    public void startServer() throws Exception {
        server = VisualServerStub.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Each call makes a new runner; most tests allow 5 tests at once, and the concurrency test
     * allows only 1.
     */
    private VisualGridRunner runner(int concurrency) {
        return new VisualGridRunner(new RunnerOptions().setServerUrl(server.getUrl()).setApiKey("key")
                .setTestConcurrency(concurrency));
    }

    private static ActivityScenario<Activity> launch(String text) {
        return TestHost.launch(activity -> {
            TextView title = new TextView(activity);
            title.setText(text);
            title.setBackgroundColor(Color.CYAN);
            activity.setContentView(title);
        });
    }

    /**
     * Opens a test on two devices over the launched screen, hands the open Eyes to the body, and
     * leaves closing to the body.
     */
    private void test(VisualGridRunner runner, String testName, String text, Consumer<Configuration> setup, Consumer<Eyes> body) {
        scenario = launch(text);
        Eyes eyes = new Eyes(runner);
        Configuration configuration = eyes.getConfiguration();
        configuration.addMobileDevice(new AndroidDeviceInfo("Phone A"));
        configuration.addMobileDevice(new AndroidDeviceInfo("Phone B"));
        // Runs after both devices are added, so setup can replace one of them (the race tests swap
        // in a pausing Phone A at index 0) or change the save options before the configuration is
        // applied.
        setup.accept(configuration);
        eyes.setConfiguration(configuration);
        // Set before open, so messages from opening onwards land in the log list.
        eyes.setLogHandler(TestHost.logInto(log));
        eyes.open("App", testName);
        // The activity is closed even if the body throws, but Eyes is not: the body has to close
        // it.
        try {
            body.accept(eyes);
        } finally {
            scenario.close();
        }
    }

    /**
     * A new runner per call; calls with the same test name follow one another, so a later call is
     * compared with what earlier ones saved.
     */
    private TestResultsSummary runOnce(String testName, String text, Consumer<Configuration> setup) {
        VisualGridRunner runner = runner(5);
        test(runner, testName, text, setup, eyes -> {
            eyes.checkWindow("main");
            eyes.close(false);
        });
        return runner.getAllTestResults(false);
    }

    private static void assertEachDevice(TestResultsSummary summary, TestResultsStatus status, boolean isNew) {
        assertEquals(2, summary.size());
        // Names go into a set, so two results for the same device would leave fewer than the two
        // expected names and fail the check.
        Set<String> devices = new TreeSet<>();
        for (TestResultContainer container : summary.getAllResults()) {
            devices.add(container.getDeviceInfo().getDeviceName());
            assertEquals(status, container.getTestResults().getStatus());
            assertEquals(isNew, container.getTestResults().isNew());
        }
        assertEquals(Set.of("Phone A", "Phone B"), devices);
    }

    @Test
    public void aChangedScreenIsUnresolvedOnEachDevice() {
        // The first run stores the Hello screen; the second shows Changed under the same test
        // name, so each device finds one mismatching step, ends Unresolved and is not new.
        runOnce("change", "Hello", configuration -> { });
        TestResultsSummary changed = runOnce("change", "Changed", configuration -> { });
        assertEachDevice(changed, TestResultsStatus.Unresolved, false);
        for (TestResultContainer container : changed.getAllResults()) {
            assertEquals(1, container.getTestResults().getMismatches());
        }
    }

    @Test
    public void closeSavesNewTestsAndDifferencesOnlyWhenConfigured() {
        // Trace: run one, with saving new tests off, stores nothing, so run two is still new
        // (Unresolved) and, with default settings, stores Hello; run three shows Changed with
        // saving failed tests on, so the mismatch becomes the stored result, and run four, also
        // Changed, passes and is not new.
        runOnce("save", "Hello", configuration -> configuration.setSaveNewTests(false));
        assertEachDevice(runOnce("save", "Hello", configuration -> { }), TestResultsStatus.Unresolved, true);
        runOnce("save", "Changed", configuration -> configuration.setSaveFailedTests(true));
        assertEachDevice(runOnce("save", "Changed", configuration -> { }), TestResultsStatus.Passed, false);
    }

    @Test
    public void bitmapTargetIsRefused() {
        VisualGridRunner runner = runner(5);
        test(runner, "bitmap", "Hello", configuration -> { }, eyes -> {
            Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            // Bitmap targets are refused while a visual grid runner is in use, and the error
            // message must point to ClassicRunner.
            EyesException refused = assertThrows(EyesException.class, () -> eyes.check(Target.image(bitmap)));
            assertTrue(refused.getMessage().contains("only supported with ClassicRunner"));
            // The test is still closed and its results gathered, so the runner has no open test
            // left.
            eyes.close(false);
        });
        runner.getAllTestResults(false);
    }

    @Test
    public void aCheckWithoutSnapshotAbortsTheTest() {
        VisualGridRunner runner = runner(5);
        test(runner, "no snapshot", "Hello", configuration -> { }, eyes -> {
            eyes.checkWindow("before");
            // With no resumed activity the snapshot cannot be taken.
            scenario.moveToState(Lifecycle.State.CREATED);
            // This check is queued without an exception, but no snapshot can be taken for it, so
            // the test is aborted and the next check throws.
            eyes.checkWindow("after");
            assertThrows(IllegalStateException.class, () -> eyes.checkWindow("later"));
        });
        TestResultsSummary summary = runner.getAllTestResults(false);
        assertEquals(2, summary.size());
        for (TestResultContainer container : summary.getAllResults()) {
            TestResults results = container.getTestResults();
            // An aborted test is reported as Failed, and the server's own record of the test
            // carries isAborted.
            assertEquals(TestResultsStatus.Failed, results.getStatus());
            assertTrue(server.getTestResults(results.getId()).get("isAborted").asBoolean());
        }
    }

    @Test
    public void aCheckQueuedJustBeforeCloseReachesEveryDevice() {
        CountDownLatch handingOut = new CountDownLatch(1);
        CountDownLatch resume = new CountDownLatch(1);
        // The runner thread sets the snapshot type of a device while it hands a check to it. The
        // first time, it waits there until the next check and the close are queued.
        AndroidDeviceInfo pausing = new AndroidDeviceInfo("Phone A") {
            @Override
            public void setVhsType(String vhsType) {
                // Only the first hand-out waits: after the count-down the count is zero, and later
                // calls pass straight through.
                if (handingOut.getCount() > 0) {
                    handingOut.countDown();
                    await(resume);
                }
                super.setVhsType(vhsType);
            }
        };
        VisualGridRunner runner = runner(5);
        // The pausing device keeps the name Phone A, so assertEachDevice still sees both expected
        // names.
        test(runner, "check before close", "Hello", configuration -> configuration.getMobileDevicesInfo().set(0, pausing), eyes -> {
            eyes.checkWindow("first");
            // Returns once the runner holds the first check for Phone A; the second check and the
            // close are queued while it waits, and only then is it resumed.
            await(handingOut);
            eyes.checkWindow("second");
            eyes.close(false);
            resume.countDown();
        });
        TestResultsSummary summary = runner.getAllTestResults(false);
        assertEachDevice(summary, TestResultsStatus.Unresolved, true);
        for (TestResultContainer container : summary.getAllResults()) {
            // Both checks must reach both devices, including Phone B, which never paused.
            assertEquals(2, container.getTestResults().getSteps());
        }
    }

    @Test
    public void aCheckQueuedWhileQueuedChecksAreHandedOutIsKept() {
        // Latch pair i pauses the i-th hand-out to Phone A, so the first and second hand-outs each
        // stop once.
        CountDownLatch[] handingOut = {new CountDownLatch(1), new CountDownLatch(1)};
        CountDownLatch[] resume = {new CountDownLatch(1), new CountDownLatch(1)};
        AndroidDeviceInfo pausing = pausingDevice(handingOut, resume);
        VisualGridRunner runner = runner(5);
        test(runner, "check while handing out", "Hello", configuration -> configuration.getMobileDevicesInfo().set(0, pausing), eyes -> {
            eyes.checkWindow("first");
            await(handingOut[0]);
            // The second and third checks are taken together on the runner's next pass.
            eyes.checkWindow("second");
            eyes.checkWindow("third");
            resume[0].countDown();
            await(handingOut[1]);
            // Queued between the hand-out of the second check and that of the third.
            eyes.checkWindow("fourth");
            eyes.close(false);
            resume[1].countDown();
        });
        TestResultsSummary summary = runner.getAllTestResults(false);
        assertEachDevice(summary, TestResultsStatus.Unresolved, true);
        for (TestResultContainer container : summary.getAllResults()) {
            // Four steps per device show that the fourth check, queued in the middle of the second
            // pass, was neither lost nor sent to only one device.
            assertEquals(4, container.getTestResults().getSteps());
        }
    }

    @Test
    public void aCheckQueuedJustBeforeTheResultsAreAwaitedReachesEveryDevice() {
        CountDownLatch[] handingOut = {new CountDownLatch(1)};
        CountDownLatch[] resume = {new CountDownLatch(1)};
        // Set up by hand rather than through test(), because here Eyes is never closed and the log
        // handler does not write to the log list.
        scenario = launch("Hello");
        VisualGridRunner runner = runner(5);
        Eyes eyes = new Eyes(runner);
        Configuration configuration = eyes.getConfiguration();
        configuration.addMobileDevice(pausingDevice(handingOut, resume));
        configuration.addMobileDevice(new AndroidDeviceInfo("Phone B"));
        eyes.setConfiguration(configuration);
        // The runner thread goes on only once the test thread awaits the results.
        eyes.setLogHandler(countingDownWhenResultsAreAwaited(resume[0]));
        eyes.open("App", "check before results");
        eyes.checkWindow("first");
        await(handingOut[0]);
        // Queued while Phone A's first hand-out is paused; no close follows, so the summary below
        // must still hold both checks for each device.
        eyes.checkWindow("second");
        TestResultsSummary summary = runner.getAllTestResults(false);
        scenario.close();
        assertEquals(2, summary.size());
        for (TestResultContainer container : summary.getAllResults()) {
            assertEquals(2, container.getTestResults().getSteps());
        }
    }

    @Test
    public void aCheckFullPageSettingEndsWithTheCheck() {
        VisualGridRunner runner = runner(5);
        test(runner, "full page once", "Hello", configuration -> { }, eyes -> {
            eyes.check(Target.window().fully());
            assertFalse(eyes.getForceFullPageScreenshot());
            eyes.close(false);
        });
        runner.getAllTestResults(false);
    }

    @Test
    public void aRunnerFailureWhileTheResultsAreAwaitedEndsTheWait() throws Exception {
        CountDownLatch awaited = new CountDownLatch(1);
        scenario = launch("Hello");
        VisualGridRunner runner = runner(5);
        Eyes eyes = new Eyes(runner);
        Configuration configuration = eyes.getConfiguration();
        // The only device: its hand-out waits until the results are awaited and then throws, so
        // the failure happens during that wait.
        configuration.addMobileDevice(new AndroidDeviceInfo("Phone A") {
            @Override
            public void setVhsType(String vhsType) {
                await(awaited);
                throw new IllegalStateException("device failed");
            }
        });
        eyes.setConfiguration(configuration);
        eyes.setLogHandler(countingDownWhenResultsAreAwaited(awaited));
        eyes.open("App", "runner failure");
        eyes.checkWindow("first");
        // The results are gathered on another thread with a 30 second limit, so a wait that never
        // ends fails the test with a timeout instead of hanging it.
        FutureTask<TestResultsSummary> results = new FutureTask<>(() -> runner.getAllTestResults(false));
        new Thread(results).start();
        TestResultsSummary summary = results.get(30, TimeUnit.SECONDS);
        scenario.close();
        assertEquals(1, summary.getExceptions());
        // The device's message is found as the first suppressed exception of the cause of the
        // result's exception.
        assertEquals("device failed", summary.getAllResults()[0].getException().getCause().getSuppressed()[0].getMessage());
    }

    @Test
    public void jobInfosOfOneDeviceGoToEachTestOnce() throws Exception {
        // Drives JobInfoService directly with a RestClient on the server; the rendering info is
        // fetched before the service is made.
        RestClient client = ConnectionFactory.create(URI.create(server.getUrl()), new Logger());
        client.setApiKey("key");
        client.getRenderingInfo();
        JobInfoService service = new JobInfoService(client);
        // Two inputs for the same device name in the first batch, each with its own test id.
        service.addInput(new JobInfoServiceInput(new AndroidDeviceInfo("Phone A"), "t1"));
        service.addInput(new JobInfoServiceInput(new AndroidDeviceInfo("Phone A"), "t2"));
        service.handleInput();
        // A second batch while the first awaits its answer.
        service.addInput(new JobInfoServiceInput(new AndroidDeviceInfo("Phone A"), "t3"));
        service.handleInput();
        List<String> served = new ArrayList<>();
        // Polls at most 100 times, 50 ms apart (about 5 seconds in all), while the service reports
        // pending tasks; each output is recorded by test id and marked when it carries an error.
        for (int wait = 0; wait < 100 && service.isPendingTasks(); wait++) {
            Thread.sleep(50);
            for (JobInfoServiceOutput output : service.handleOutput()) {
                served.add(output.testId + (output.error != null ? " error" : ""));
            }
        }
        // Sorted because the order of answers is not fixed; the list must hold each id once with
        // no error, so a repeat, a loss or an error changes it.
        Collections.sort(served);
        assertEquals(List.of("t1", "t2", "t3"), served);
    }

    /**
     * A Phone A whose runner thread waits while the first checks are handed to it, one check per
     * latch pair: it counts down handingOut[i] and waits for resume[i].
     */
    private static AndroidDeviceInfo pausingDevice(CountDownLatch[] handingOut, CountDownLatch[] resume) {
        // Counts the hand-outs to this device; calls numbered from handingOut.length on pass
        // straight through. With arrays of length 2, calls 0 and 1 pause and call 2 does not.
        // resume must be at least as long as handingOut.
        AtomicInteger handed = new AtomicInteger();
        return new AndroidDeviceInfo("Phone A") {
            @Override
            public void setVhsType(String vhsType) {
                int check = handed.getAndIncrement();
                if (check < handingOut.length) {
                    handingOut[check].countDown();
                    await(resume[check]);
                }
                super.setVhsType(vhsType);
            }
        };
    }

    /** A log handler that counts the latch down once the test thread waits for the results. */
    private static LogHandler countingDownWhenResultsAreAwaited(CountDownLatch latch) {
        // The list only watches messages and stores none; counting a latch down again after it
        // reaches zero has no effect, so repeated matches do no harm.
        return TestHost.logInto(new ArrayList<String>() {
            @Override
            public boolean add(String message) {
                if (message.contains("waiting on FINISH_LOCK")) latch.countDown();
                return true;
            }
        });
    }

    private static void await(CountDownLatch latch) {
        try {
            // Fails the test if the latch is not released within 30 seconds; an interrupt is
            // rethrown as an unchecked AssertionError so the helper can be called inside lambdas
            // and overridden setVhsType.
            assertTrue(latch.await(30, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void runnerGathersSeveralTestsOpeningAtMostItsConcurrency() {
        VisualGridRunner runner = runner(1);
        for (String testName : new String[]{"first", "second"}) {
            test(runner, testName, "Hello", configuration -> { }, eyes -> {
                eyes.checkWindow("main");
                eyes.close(false);
            });
            // The next test opens only after this one has closed on both devices.
            for (int wait = 0; wait < 100 && closedCount() < 2; wait++) {
                SystemClock.sleep(100);
            }
        }
        TestResultsSummary summary = runner.getAllTestResults(false);
        // Two tests on two devices give four results.
        assertEquals(4, summary.size());

        int open = 0;
        int mostOpen = 0;
        synchronized (log) {
            for (String line : log) {
                // Running count of open device tests: each opening adds one and each closing takes
                // one away. For open, close, open, close the highest value is 1; a second opening
                // before the first closing would reach 2.
                open += line.endsWith(" started opening") ? 1 : line.endsWith(" finished closing") ? -1 : 0;
                mostOpen = Math.max(mostOpen, open);
            }
        }
        // With a concurrency of 1, no two device tests may be open at the same time.
        assertEquals(1, mostOpen);
    }

    private long closedCount() {
        synchronized (log) {
            // Counted while holding the list's lock, because streaming a synchronized list is not
            // synchronized by itself.
            return log.stream().filter(line -> line.endsWith(" finished closing")).count();
        }
    }
}
