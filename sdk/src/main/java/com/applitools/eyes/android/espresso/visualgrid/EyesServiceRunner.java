/*
 * Runs a background worker thread that turns visual-grid test requests into server calls and
 * collects their results. The test thread queues open, check, close and abort requests through the
 * public methods. The worker loop drains those queues into per-device running tests, each holding
 * an ordered list of commands. Each pass hands commands whose prerequisites are met to the
 * matching service, lets every service send and collect, and moves commands forward by state.
 * Close outputs become result containers, which awaitAllResults returns once every test is
 * finished.
 */
package com.applitools.eyes.android.espresso.visualgrid;

import android.os.SystemClock;

import com.applitools.eyes.android.common.AndroidDeviceInfo;
import com.applitools.eyes.android.common.GridResource;
import com.applitools.eyes.android.common.RenderingInfo;
import com.applitools.eyes.android.common.ResourceMap;
import com.applitools.eyes.android.common.RunningSession;
import com.applitools.eyes.android.common.TestResultContainer;
import com.applitools.eyes.android.common.TestResults;
import com.applitools.eyes.android.common.TestResultsStatus;
import com.applitools.eyes.android.common.config.Configuration;
import com.applitools.eyes.android.common.logger.Logger;
import com.applitools.eyes.android.common.network.RestClient;
import com.applitools.eyes.android.core.TestFailedException;
import com.applitools.eyes.android.espresso.visualgrid.commands.CheckCommand;
import com.applitools.eyes.android.espresso.visualgrid.commands.CloseCommand;
import com.applitools.eyes.android.espresso.visualgrid.commands.EyesCommand;
import com.applitools.eyes.android.espresso.visualgrid.commands.JobInfoCommand;
import com.applitools.eyes.android.espresso.visualgrid.commands.OpenCommand;
import com.applitools.eyes.android.espresso.visualgrid.commands.RenderCommand;
import com.applitools.eyes.android.espresso.visualgrid.commands.ResourceMapUploadCommand;
import com.applitools.eyes.android.espresso.visualgrid.commands.ResourceUploadCommand;
import com.applitools.eyes.android.espresso.visualgrid.service.CheckService;
import com.applitools.eyes.android.espresso.visualgrid.service.CheckServiceInput;
import com.applitools.eyes.android.espresso.visualgrid.service.CheckServiceOutput;
import com.applitools.eyes.android.espresso.visualgrid.service.CloseService;
import com.applitools.eyes.android.espresso.visualgrid.service.CloseServiceInput;
import com.applitools.eyes.android.espresso.visualgrid.service.CloseServiceOutput;
import com.applitools.eyes.android.espresso.visualgrid.service.JobInfoService;
import com.applitools.eyes.android.espresso.visualgrid.service.JobInfoServiceInput;
import com.applitools.eyes.android.espresso.visualgrid.service.JobInfoServiceOutput;
import com.applitools.eyes.android.espresso.visualgrid.service.OpenService;
import com.applitools.eyes.android.espresso.visualgrid.service.OpenServiceInput;
import com.applitools.eyes.android.espresso.visualgrid.service.OpenServiceOutput;
import com.applitools.eyes.android.espresso.visualgrid.service.RenderService;
import com.applitools.eyes.android.espresso.visualgrid.service.RenderServiceInput;
import com.applitools.eyes.android.espresso.visualgrid.service.RenderServiceOutput;
import com.applitools.eyes.android.espresso.visualgrid.service.ResourceMapUploadInput;
import com.applitools.eyes.android.espresso.visualgrid.service.ResourceMapUploadOutput;
import com.applitools.eyes.android.espresso.visualgrid.service.ResourceMapUploadService;
import com.applitools.eyes.android.espresso.visualgrid.service.ResourceUploadService;
import com.applitools.eyes.android.espresso.visualgrid.service.ResourceUploadServiceInput;
import com.applitools.eyes.android.espresso.visualgrid.service.ResourceUploadServiceOutput;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A single worker thread that must be started for anything to progress, because only the loop in
 * run() advances commands and adds results.
 */
public class EyesServiceRunner extends Thread {
    /**
     * Cleared by stopServices or by a failure in run(). The loop checks it once per pass, so a
     * pass already under way completes before the thread ends.
     */
    private final AtomicBoolean isRunning = new AtomicBoolean(true);
    private final RestClient restClient;
    private final Logger logger;
    /**
     * Limits only how many tests may be counted as open by currentlyRunningTestsAmount. Job-info,
     * upload, render and check work is not limited by it.
     */
    private final int maxConcurrency;
    // queues
    // as a synchronized set we get - thread safety,
    // no duplications and
    // insertion order
    private final Set<OpenData> openQueue = Collections.synchronizedSet(new LinkedHashSet<OpenData>());
    private final Set<CheckData> checkQueue = Collections.synchronizedSet(new LinkedHashSet<CheckData>());
    private final Set<CloseAbortData> closeQueue = Collections.synchronizedSet(new LinkedHashSet<CloseAbortData>());
    private final Set<CloseAbortData> abortQueue = Collections.synchronizedSet(new LinkedHashSet<CloseAbortData>());
    // services
    private final OpenService openService;
    /**
     * One service per command type. runningTestsIteration feeds each service its inputs, and a
     * matching service iteration method drains its outputs. All services share the one RestClient.
     */
    private final JobInfoService jobInfoService;
    private final ResourceUploadService resourceUploadService;
    private final ResourceMapUploadService resourceMapUploadService;
    private final RenderService renderService;
    private final CheckService checkService;
    private final CloseService closeService;
    // done in runner
    private boolean isToWaitForTestResults = false;
    /**
     * Every per-device test created by openQueueIteration. Tests are not removed, so id lookups
     * and the finished check cover every test since start.
     */
    private final List<VisualGridRunningTest> runningTests;
    /**
     * Fetched once in the constructor and passed unchanged to every RenderCommand.
     */
    private RenderingInfo renderingInfo;

    /**
     * Filled by closeServiceIteration and by failed opens, both on the runner thread.
     * getAllResults reads it as a copy.
     */
    private final List<TestResultContainer> allResults = Collections.synchronizedList(new ArrayList<TestResultContainer>());

    /**
     * The runner failure built in run()'s catch. Once it is set, the public request methods return
     * early and awaitAllResults rethrows it.
     */
    private InterruptedException mEyesServiceException = null;

    /**
     * Set by awaitAllResults and cleared by stopServices. While it is true, runningTestsIteration
     * gives forgotten-close commands to tests that lack a close.
     */
    private boolean allTestsIsReady = false;

    /**
     * Makes the rendering-info request on the calling thread before the worker starts, so
     * renderingInfo is ready before any RenderCommand is built.
     */
    public EyesServiceRunner(RestClient restClient, Logger logger, int maxConcurrency) {
        this.restClient = restClient;
        this.logger = logger;
        this.maxConcurrency = maxConcurrency;

        // Runs before runningTests and the services exist. takeRenderingInfo touches only
        // restClient and renderingInfo, so this order works.
        takeRenderingInfo();
        runningTests = Collections.synchronizedList(new ArrayList<VisualGridRunningTest>());
        //services

        openService = new OpenService(restClient);
        jobInfoService = new JobInfoService(restClient);
        resourceUploadService = new ResourceUploadService(restClient);
        resourceMapUploadService = new ResourceMapUploadService(restClient);
        renderService = new RenderService(restClient);
        checkService = new CheckService(restClient);
        closeService = new CloseService(restClient);
    }


    // THE FUNCTIONS BELOW ARE PUBLIC FOR EYES TO CALL SEVERAL TIMES

    // ADDING OPEN_COMMAND
    public void open(OpenData openData) {
        // exit conditions
        if (mEyesServiceException != null) {
            // A failure stored by run() turns every later request into a logged no-op. The same
            // guard opens check(), close() and abort().
            logger.verbose("Ignoring open(), service runner encountered critical error");
            return;
        }
        // allTestsIsReady is set by awaitAllResults once the results are awaited. After that,
        // requests are dropped with only a verbose log.
        if (allTestsIsReady) {
            logger.verbose("open() was called after getAllTestResults(). Ignoring...");
            return;
        }
        // add to queue and awake runner
        openQueue.add(openData);
        // Wakes the runner if it is parked on NO_PENDING_TASKS_LOCK. Without this, a new request
        // could sit until the runner's 60-second timed wait ends.
        awakeFromNoPendingTasksLock();
    }
    // END OF OPEN_COMMAND

    // ADDING CHECK_COMMAND

    public void check(CheckData checkData) {
        // exit conditions
        if (mEyesServiceException != null) {
            logger.verbose("Ignoring check(), service runner encountered critical error");
            return;
        }
        if (allTestsIsReady) {
            logger.verbose("check() was called after getAllTestResults(). Ignoring...");
            return;
        }

        // add to queue, make runner ready for results and awake it
        checkQueue.add(checkData);
        // Marks that awaitAllResults has something to wait for. open(), close() and abort() leave
        // it untouched, so without a check awaitAllResults returns the collected results without
        // waiting.
        isToWaitForTestResults = true;
        awakeFromNoPendingTasksLock();
    }
    // END OF CHECK_COMMAND


    // ADDING CLOSE_COMMAND

    public void close(CloseAbortData closeAbortData) {
        // exit conditions
        if (mEyesServiceException != null) {
            logger.verbose("Ignoring close(), service runner encountered critical error");
            return;
        }
        if (allTestsIsReady) {
            logger.verbose("close() was called after getAllTestResults(). Ignoring...");
            return;
        }
        // add to queue and awake runner
        closeQueue.add(closeAbortData);
        // The set drops a request equal to one still queued, as decided by CloseAbortData's equals
        // and hashCode.
        awakeFromNoPendingTasksLock();
    }
    // END OF CLOSE_COMMAND

    // ADDING ABORT_COMMAND

    public void abort(CloseAbortData closeAbortData) {
        // exit conditions
        if (mEyesServiceException != null) {
            logger.verbose("Ignoring abort(), service runner encountered critical error");
            return;
        }
        if (allTestsIsReady) {
            logger.verbose("abort() was called after getAllTestResults(). Ignoring...");
            return;
        }

        // add to queue and awake runner
        abortQueue.add(closeAbortData);
        // Abort requests have their own queue, but abortQueueIteration builds the same kind of
        // CloseCommand as close does, with the aborted flag taken from the data.
        awakeFromNoPendingTasksLock();
    }
    // END OF ABORT_COMMAND


    // THE FUNCTIONS BELOW ARE RUNNING IN RUNNER THREAD

    // THE MAIN WHILE-LOOP HERE
    private final Object NO_PENDING_TASKS_LOCK = new Object();
    /**
     * Each pass does five things in order. It waits while nothing is pending, drains the request
     * queues into commands, dispatches ready commands, and lets every service send and collect.
     * Then it wakes awaitAllResults when all tests are finished and sleeps 100 ms. Any Throwable
     * ends the loop and is kept for awaitAllResults.
     */
    @Override
    public void run() {
        // Starts with no stored failure. The catch below sets one.
        mEyesServiceException = null;
        try {
            while (isRunning.get()) {
                // WAIT CONDITION
                // checks for pending tasks at -> (NO_PENDING_TASKS_LOCK wait)
                // -> (any function of EyesServiceRunner related which accepts new tasks)
                // where it calls (NO_PENDING_TASKS_LOCK notify)
                synchronized (NO_PENDING_TASKS_LOCK) {
                    if (!isPendingTasks()) {
                        logger.verbose("waiting on NO_PENDING_TASKS_LOCK");
                        // Timed, so a pass runs at least once a minute even if no notify arrives.
                        NO_PENDING_TASKS_LOCK.wait(60000);
                        logger.verbose("awake from NO_PENDING_TASKS_LOCK");
                    }
                }

                // eyes->cmd iterations
                openQueueIteration();
                checkQueueIteration();
                closeQueueIteration();
                abortQueueIteration();
                // main logical iteration
                runningTestsIteration();
                // eyes<-cmd iterations
                jobInfoServiceIteration();
                // Job info is handled first. A finished job info makes its OpenCommand Ready here,
                // but that open is dispatched only in the next pass's runningTestsIteration.
                openServiceIteration();
                resourceUploadServiceIteration();
                resourceMapUploadServiceIteration();
                renderServiceIteration();
                checkServiceIteration();
                closeServiceIteration();

                // allTestsFinished is true for an empty list. The emptiness check keeps the loop
                // from notifying before any test exists.
                if (!runningTests.isEmpty() && allTestsFinished()) {
                    synchronized (FINISH_LOCK) {
                        logger.verbose("notifying FINISH_LOCK");
                        FINISH_LOCK.notifyAll();
                    }
                }

                // refresh rate
                SystemClock.sleep(100);
            }
        } catch (Throwable t) {
            // Builds the failure that the waiting thread will rethrow. The real Throwable is
            // attached as suppressed rather than as the cause.
            if (mEyesServiceException == null) {
                mEyesServiceException = new InterruptedException("EyesServiceRunner " +
                        "execution ended with UNHANDLED exception");
            }
            mEyesServiceException.addSuppressed(t);
            // Ends the loop state so isRunning reads false after the failure.
            isRunning.set(false);
            // Wakes awaitAllResults, which then throws the stored failure.
            synchronized (FINISH_LOCK) {
                FINISH_LOCK.notifyAll();
            }
        }
    }

    // QUEUES ITERATIONS
    /**
     * Takes every queued request out under the queue's own lock, which the test thread's adds also
     * hold. The requests are handed out after the lock is released, so queuing is never held up.
     */
    private static <T> List<T> takeAll(Set<T> queue) {
        // Copy and clear happen under the same lock that the synchronized set's add uses, so an
        // add from the test thread lands in this batch or the next one and is not lost between the
        // two steps.
        synchronized (queue) {
            List<T> taken = new ArrayList<>(queue);
            queue.clear();
            return taken;
        }
    }

    /**
     * Creates one running test per device in the open's configuration. For example, a
     * configuration listing three devices gives three tests that share the userTestId, each with
     * its own testId and command list.
     */
    private void openQueueIteration() {
        for (OpenData openData : takeAll(openQueue)) {
            Configuration configuration = openData.getConfiguration();

            for (AndroidDeviceInfo deviceInfo : configuration.getMobileDevicesInfo()) {
                VisualGridRunningTest newTest = new VisualGridRunningTest(
                        openData.getUserTestId(),
                        deviceInfo, configuration,
                        openData.getParentBranchBaselineSavedBefore());
                newTest.openConfiguration = configuration;

                // Job info is queued ahead of open. While the job info is Ready,
                // runningTestsIteration skips the rest of that test. jobInfoServiceIteration later
                // hands its environment to the OpenCommand and makes the open Ready.
                JobInfoCommand jobInfoCommand = new JobInfoCommand(deviceInfo, newTest.testId);
                newTest.addCommand(jobInfoCommand);

                OpenCommand openCommand = new OpenCommand(configuration, newTest.testId);
                // An environment already on the test is copied now. A successful job-info output
                // overwrites it later.
                if (newTest.environment != null) {
                    openCommand.appEnvironment = newTest.environment;
                }
                newTest.addCommand(openCommand);

                runningTests.add(newTest);
            }
        }
    }

    /**
     * Matches checks to tests by userTestId, so one check fans out to every device test opened for
     * that user test. Tests whose close or abort was already called are skipped.
     */
    private void checkQueueIteration() {
        for (CheckData checkData : takeAll(checkQueue)) {
            // for each running test
            for (VisualGridRunningTest test : runningTests) {

                // TODO: better way would be to id the commands for the specific tests at creation
                // skip check for this running test
                if (!checkData.getUserTestId().equals(test.userTestId) || test.isCloseOrAbortCalled())
                    continue;

                // A fresh id ties this check's four commands together. Services report their
                // outputs by it, and the test looks its commands up by it.
                String checkId = UUID.randomUUID().toString();
                // uploading
                GridResource gridResource = checkData.getVhs();
                ResourceUploadCommand resourceUploadCommand =
                        new ResourceUploadCommand(gridResource, checkId, test.testId);
                test.addCommand(resourceUploadCommand);
                // Describes the uploaded snapshot by its sha and name, with a content type of
                // x-applitools-vhs/ followed by the name. For example, a resource named snap gets
                // type x-applitools-vhs/snap.
                ResourceMap resourceMap =
                        new ResourceMap(gridResource.getSha(),
                                gridResource.getName(), "x-applitools-vhs/" + gridResource.getName());
                // The render request names the same snapshot type as the resource map.
                test.deviceInfo.setVhsType(gridResource.getName());
                ResourceMapUploadCommand resourceMapUploadCommand =
                        new ResourceMapUploadCommand(checkId, test.testId, resourceMap);
                test.addCommand(resourceMapUploadCommand);
                // rendering
                boolean isFullpage = checkData.getConfiguration().getForceFullPageScreenshot();
                // The render gets the shared renderingInfo and the check's agent id. Its request
                // info receives the snapshot and resource-map shas later, as each upload finishes.
                RenderCommand renderCommand =
                        new RenderCommand(test.deviceInfo, isFullpage,
                                renderingInfo, checkData.getConfiguration().getAgentId(),
                                checkId, test.testId);
                test.addCommand(renderCommand);
                // checking
                CheckCommand checkCommand =
                        new CheckCommand(checkData.getOptions(), checkData.getTag(), checkId, test.testId);
                // The check receives its image url and render id when the render with the same
                // checkId finishes.
                test.addCommand(checkCommand);
                // configuration
                test.checkConfiguration = checkData.getConfiguration();
            }
        }
    }

    /**
     * Drains close requests. For each request it first runs checkQueueIteration again, then adds a
     * CloseCommand with the request's abort and save flags to each matching test that has no close
     * or abort called.
     */
    private void closeQueueIteration() {
        for (CloseAbortData closeAbortData : takeAll(closeQueue)) {
            // A check queued before this close or abort reaches the test before the close does.
            checkQueueIteration();
            // for each running test
            for (VisualGridRunningTest test : runningTests) {
                // skip close for this running test
                if (!closeAbortData.getUserTestId().equals(test.userTestId) || test.isCloseOrAbortCalled())
                    continue;

                CloseCommand closeCommand =
                        new CloseCommand(
                                closeAbortData.isAborted(),
                                closeAbortData.isSaveNewTests(),
                                closeAbortData.isSaveFailedTests(),
                                test.testId);
                test.addCommand(closeCommand);
            }
        }
    }

    /**
     * Works like closeQueueIteration but reads the abort queue. All flags, including aborted, come
     * from the request itself.
     */
    private void abortQueueIteration() {
        for (CloseAbortData closeAbortData : takeAll(abortQueue)) {
            // A check queued before this close or abort reaches the test before the close does.
            checkQueueIteration();

            // for each running test
            for (VisualGridRunningTest test : runningTests) {
                // skip abort for this running test
                if (!closeAbortData.getUserTestId().equals(test.userTestId) || test.isCloseOrAbortCalled())
                    continue;

                CloseCommand closeCommand =
                        new CloseCommand(
                                closeAbortData.isAborted(),
                                closeAbortData.isSaveNewTests(),
                                closeAbortData.isSaveFailedTests(),
                                test.testId);
                test.addCommand(closeCommand);
            }
        }
    }

    // MAIN LITERAL ITERATION
    // DISTRIBUTING COMMANDS FROM TESTS TO SERVICES
    private void runningTestsIteration() {

        // Once results are awaited, a pass that still finds unfinished tests drains the queues and
        // closes any test lacking a close. Once all tests are finished, the method returns before
        // dispatching anything.
        if (allTestsIsReady) {
            if (allTestsFinished()) {
                return;
            } else {
                // Requests queued before the results were awaited reach their tests first.
                checkQueueIteration();
                closeQueueIteration();
                abortQueueIteration();
                // add closeCommand to every open test that did not get his close or abort commands
                synchronized (runningTests) {
                    // A test that already has a close command, in any state, keeps it. Every other
                    // test gets a non-aborting close along with the missing-close error.
                    for (VisualGridRunningTest test : runningTests) {
                        // if this test is closed or close command was added but not finished, continue
                        if (test.closeCommand() != null)
                            continue;

                        addForgottenCloseCommandToTest(test);
                    }
                }
            }
        }

        // Example: with maxConcurrency 5 and 3 tests counted as open, this leaves 2, so at most
        // two Ready OpenCommands are sent this pass. A value of zero or below blocks new opens.
        int currentlyOpenedTests = currentlyRunningTestsAmount();
        int allowedTestsToOpen = maxConcurrency - currentlyOpenedTests;

        //   SENDING INPUT

        // iterating on currently open tests
        for (VisualGridRunningTest test : runningTests) {
            // is test has job info command?
            JobInfoCommand jobInfoCommand = test.jobInfoCommand();
            // A test with Ready job info gets only that sent this pass. The continue skips its
            // open, uploads and render until a later pass.
            if (jobInfoCommand != null &&
                    jobInfoCommand.state == EyesCommand.State.Ready) {
                // send input to service
                JobInfoServiceInput input = jobInfoCommand.dataForService();
                jobInfoService.addInput(input);
                // change state
                jobInfoCommand.state = EyesCommand.State.Executing;
                logger.verbose(test.shortDescription() + " started getting job-info");
                continue;
            }

            // is test has open command?
            OpenCommand openCommand = test.openCommand();
            // Open waits for a free slot. As with job info, a test sending its open does nothing
            // else this pass.
            if (allowedTestsToOpen > 0 &&
                    openCommand != null &&
                    openCommand.state == EyesCommand.State.Ready) {
                // send input to service
                OpenServiceInput input = openCommand.dataForService(test.getParentBranchBaselineSavedBefore());
                openService.addInput(input);
                // change state
                openCommand.state = EyesCommand.State.Executing;
                logger.verbose(test.shortDescription() + " started opening");
                allowedTestsToOpen--;
                continue;
            }

            // is test has resourceUpload commands?
            List<EyesCommand> readyResourceUploadCommands = test.readyResourceUploadCommands();
            // Uploads do not depend on the open's state, so they can go out while the open is
            // still executing.
            for (EyesCommand resourceUploadReadyCommand : readyResourceUploadCommands) {
                // send input to service
                ResourceUploadServiceInput input =
                        ((ResourceUploadCommand)resourceUploadReadyCommand).dataForService();
                resourceUploadService.addInput(input);
                // change state
                resourceUploadReadyCommand.state = EyesCommand.State.Executing;
            }

            // is test has resourceMapUpload commands?
            List<EyesCommand> readyResourceMapUploadCommands = test.readyResourceMapUploadCommands();
            for (EyesCommand resourceMapUploadReadyCommand : readyResourceMapUploadCommands) {
                // send input to service
                ResourceMapUploadInput input =
                        ((ResourceMapUploadCommand)resourceMapUploadReadyCommand).dataForService();
                resourceMapUploadService.addInput(input);
                // change state
                resourceMapUploadReadyCommand.state = EyesCommand.State.Executing;
            }

            // is test has render command?
            // yes, only after openCommand has finished
            if (openCommand != null && openCommand.state == EyesCommand.State.Finished) {
                // check if has new not ready renderCommands whose uploads finished
                List<RenderCommand> renderCommands = test.getAllRenderCommands();
                // A render moves from NotReady to Ready only after the open has finished and
                // allResourcesUploaded holds. The test's stored resource for that checkId is then
                // removed.
                for (RenderCommand renderCommand : renderCommands) {
                    if (renderCommand.state != EyesCommand.State.NotReady)
                        continue;
                    // if yes
                    if (renderCommand.allResourcesUploaded()) {
                        // change state to ready
                        renderCommand.state = EyesCommand.State.Ready;
                        logger.verbose(test.shortDescription() + " ready to start rendering");
                        // remove resource from test
                        // TODO: when and if to remove ??? check mobile impl
                        test.removeResource(renderCommand.checkId);
                    }
                }
                // check if the next in line render command is ready for sending
                RenderCommand renderCommand = test.nextRenderCommand();
                // nextRenderCommand picks the render to send, so at most one render per test is
                // sent per pass.
                if (renderCommand != null) {
                    // if yes
                    // send input to service
                    RenderServiceInput input = renderCommand.dataForService();
                    renderService.addInput(input);
                    // change state
                    renderCommand.state = EyesCommand.State.Executing;
                    logger.verbose(test.shortDescription() + " started rendering");
                }

                // is test has check command?
                // yes, only if current check command is after current renderCommand
                CheckCommand checkCommand = test.nextCheckCommand();
                // At most one check per test is sent per pass, as picked by nextCheckCommand.
                if (checkCommand != null) {
                    // send input to service
                    CheckServiceInput input = checkCommand.dataForService();
                    checkService.addInput(input);
                    // change state
                    checkCommand.state = EyesCommand.State.Executing;
                    logger.verbose(test.shortDescription() + " started checking");
                }


                // is test has close command?
                CloseCommand closeCommand = test.closeCommand();
                // A close waits until every check of the test is finished, so its results cover
                // all of them.
                if (closeCommand != null &&
                        closeCommand.state == EyesCommand.State.Ready &&
                        test.allChecksAreFinished()) {
                    // Without a session there is nothing to close on the server. The close then
                    // finishes locally with an error, and no result container is added for it.
                    if (test.session != null) {
                        // send input to service
                        CloseServiceInput input = closeCommand.dataForService();
                        closeService.addInput(input);
                        // change state
                        closeCommand.state = EyesCommand.State.Executing;
                        logger.verbose(test.shortDescription() + " started closing");
                    } else {
                        closeCommand.error = "Ignoring close, session is not established";
                        closeCommand.state = EyesCommand.State.Finished;
                        logger.verbose(test.shortDescription() + " " + closeCommand.error);
                    }
                }
            }
        }
    }

    // COMMANDS' DELEGATES ITERATIONS
    // HANDING COMMANDS FROM SERVICES TO TESTS
    private void jobInfoServiceIteration() {
        // handleInput sends the queued inputs, and handleOutput returns the completed outputs. An
        // output whose testId matches no test is skipped, as in every service iteration below.
        jobInfoService.handleInput(); // execute send
        List<JobInfoServiceOutput> outputs = jobInfoService.handleOutput();
        for (JobInfoServiceOutput output : outputs) {
            VisualGridRunningTest relevantTest = getTestById(output.testId);

            if (relevantTest == null) continue;

            // A job-info failure aborts the test and records the service's error on it.
            if (output.error != null) {
                logger.verbose(relevantTest.shortDescription() + " job-info failed");
                prepareOpenedTestToAbort(relevantTest, output.error);
            } else {
                JobInfoCommand jobInfoCommand = relevantTest.jobInfoCommand();
                if (jobInfoCommand != null) {
                    jobInfoCommand.state = EyesCommand.State.Finished;
                    OpenCommand openCommand = relevantTest.openCommand();
                    if (openCommand != null) {
                        // The job-info environment replaces any environment set at creation, and
                        // the open becomes Ready for dispatch.
                        openCommand.appEnvironment = output.environment;
                        openCommand.state = EyesCommand.State.Ready;
                        logger.verbose(relevantTest.shortDescription() + " finished getting job-info");
                    }
                }
            }
        }
    }

    /**
     * On success, stores the session on the test, passes it to the check and close commands
     * already in its list, and marks the open Finished.
     */
    private void openServiceIteration() {
        openService.handleInput(); // execute send
        List<OpenServiceOutput> outputs = openService.handleOutput();
        for (OpenServiceOutput output : outputs) {
            VisualGridRunningTest relevantTest = getTestById(output.testId);

            if (relevantTest == null) continue;

            // A failed open is finished locally. No server close is sent, and a Failed result is
            // added straight away.
            if (output.error != null) {
                prepareTestToAbortAfterOpenWithError(relevantTest, output.error);
                logger.verbose(relevantTest.shortDescription() + " opening failed");
            } else {
                RunningSession session = output.runningSession;
                relevantTest.session = session;
                // finishing open command
                // sending session to other commands
                for (EyesCommand command : relevantTest.commands) {
                    // Walks the whole command list because several checks and a close may already
                    // be waiting for the session.
                    if (command.type == EyesCommand.Type.Open) {
                        command.state = EyesCommand.State.Finished;
                    } else if (command.type == EyesCommand.Type.Check) {
                        ((CheckCommand) command).runningSession = session;
                    } else if (command.type == EyesCommand.Type.Close) {
                        ((CloseCommand) command).setSession(session);
                    }
                }
            }
            logger.verbose(relevantTest.shortDescription() + " finished opening");

        }
    }

    /**
     * Records the uploaded snapshot's sha on the render request with the same checkId and finishes
     * the upload command. The render turns Ready in runningTestsIteration once all its uploads are
     * done.
     */
    private void resourceUploadServiceIteration() {
        resourceUploadService.handleInput(); // execute send
        List<ResourceUploadServiceOutput> resourceUploadOutputs = resourceUploadService.handleOutput();
        for (ResourceUploadServiceOutput output : resourceUploadOutputs) {
            VisualGridRunningTest relevantTest = getTestById(output.testId);

            if (relevantTest == null) continue;

            if (output.error != null) {
                prepareOpenedTestToAbort(relevantTest, output.error);
                logger.verbose(relevantTest.shortDescription() + " vhs uploading failed");
            } else {
                RenderCommand renderCommand = relevantTest.renderCommand(output.checkId);
                if (renderCommand != null) {
                    renderCommand.renderRequestInfo.updateVhsSha(output.vhsSha);
                }
                ResourceUploadCommand resourceUploadCommand = relevantTest.resourceUploadCommand(output.checkId);
                if (resourceUploadCommand != null) {
                    resourceUploadCommand.state = EyesCommand.State.Finished;
                }
                logger.verbose(relevantTest.shortDescription() + " finished uploading vhs");
            }
        }
    }

    /**
     * Mirrors the snapshot upload handling, but records the resource map's sha on the render
     * request.
     */
    private void resourceMapUploadServiceIteration() {
        resourceMapUploadService.handleInput(); // execute send
        List<ResourceMapUploadOutput> resourceMapUploadOutputs = resourceMapUploadService.handleOutput();
        for (ResourceMapUploadOutput output : resourceMapUploadOutputs) {
            VisualGridRunningTest relevantTest = getTestById(output.testId);

            if (relevantTest == null) continue;

            if (output.error != null) {
                prepareOpenedTestToAbort(relevantTest, output.error);
                logger.verbose(relevantTest.shortDescription() + " resourceMap uploading failed");
            } else {
                RenderCommand renderCommand = relevantTest.renderCommand(output.checkId);
                if (renderCommand != null) {
                    renderCommand.renderRequestInfo.updateResourceMapSha(output.resourceMapSha);
                }
                ResourceMapUploadCommand resourceMapUploadCommand = relevantTest.resourceMapUploadCommand(output.checkId);
                if (resourceMapUploadCommand != null) {
                    resourceMapUploadCommand.state = EyesCommand.State.Finished;
                }

                logger.verbose(relevantTest.shortDescription() + " finished uploading resourceMap");
            }
        }
    }

    /**
     * A render failure aborts the test and drops its stored resource for that check. On success,
     * the check takes the image url and render id and turns Ready, and the render finishes.
     */
    private void renderServiceIteration() {
        renderService.handleInput(); // execute send
        List<RenderServiceOutput> outputs = renderService.handleOutput();
        for (RenderServiceOutput output : outputs) {
            VisualGridRunningTest relevantTest = getTestById(output.testId);

            if (relevantTest == null) continue;

            if (output.error != null) {
                prepareOpenedTestToAbort(relevantTest, output.error);
                relevantTest.removeResource(output.checkId);
                logger.verbose(relevantTest.shortDescription() + " rendering failed");
            } else {
                // Relies on both a check command and a render command existing for output.checkId.
                CheckCommand checkCommand = relevantTest.checkCommand(output.checkId);
                checkCommand.imageUrl = output.imageUrl;
                checkCommand.renderId = output.renderId;
                checkCommand.state = EyesCommand.State.Ready;

                RenderCommand renderCommand = relevantTest.renderCommand(output.checkId);
                renderCommand.state = EyesCommand.State.Finished;
                logger.verbose(relevantTest.shortDescription() + " finished rendering");
            }
        }
    }

    /**
     * A check failure aborts the test. A success only finishes the check, which lets the close go
     * once all checks are finished.
     */
    private void checkServiceIteration() {
        checkService.handleInput(); // execute send
        List<CheckServiceOutput> outputs = checkService.handleOutput();
        for (CheckServiceOutput output : outputs) {
            VisualGridRunningTest relevantTest = getTestById(output.testId);

            if (relevantTest == null) continue;

            if (output.error != null) {
                prepareOpenedTestToAbort(relevantTest, output.error);
                logger.verbose(relevantTest.shortDescription() + " checking failed");
            } else {
                CheckCommand checkCommand = relevantTest.checkCommand(output.checkId);
                if (checkCommand != null) {
                    checkCommand.state = EyesCommand.State.Finished;
                    logger.verbose(relevantTest.shortDescription() + " finished checking");
                }
            }
        }
    }


    /**
     * Each close output, success or error, adds one result container for the test's device.
     */
    private void closeServiceIteration() {
        closeService.handleInput(); // execute send
        List<CloseServiceOutput> outputs = closeService.handleOutput();
        for (CloseServiceOutput output : outputs) {
            VisualGridRunningTest relevantTest = getTestById(output.testId);

            if (relevantTest == null) continue;

            TestResultContainer resultContainer;

            if (output.error != null) {
                prepareTestToAbortAfterCloseWithError(relevantTest, output.error);
                // No test results here. The error becomes a Throwable carrying the text of
                // test.error.
                resultContainer =
                        new TestResultContainer(null,
                                relevantTest.deviceInfo,
                                new Throwable(relevantTest.error));
                logger.verbose(relevantTest.shortDescription() + " closing failed");
            } else {
                // test.error can be set even when the close succeeded, for example by a forgotten
                // close or an earlier abort. It then travels with the results.
                CloseCommand closeCommand = relevantTest.closeCommand();
                closeCommand.state = EyesCommand.State.Finished;
                // A test that closed cleanly carries no error.
                resultContainer =
                        new TestResultContainer(output.testResults,
                                relevantTest.deviceInfo,
                                relevantTest.error != null ? new Throwable(relevantTest.error) : null);
                logger.verbose(relevantTest.shortDescription() + " finished closing");
            }
            // Held so the add does not interleave with the copy that getAllResults makes under the
            // same lock.
            synchronized (allResults) {
                allResults.add(resultContainer);
            }
        }
    }

    // END OF QUEUES

    // UTILS

    private boolean allTestsFinished() {
        // Returns true for an empty list. Otherwise each test's isFinished decides.
        synchronized (runningTests) {
            for (VisualGridRunningTest test : runningTests) {
                if (!test.isFinished())
                    return false;
            }
        }
        return true;
    }

    /**
     * Adds a non-aborting close that saves neither new nor failed tests, and fills test.error from
     * MissingBatchClose. Example: app name Demo and test name Login give 'Test {appname=Demo,
     * testname=Login} did not call close before runner.getAllTestResults()'.
     */
    private void addForgottenCloseCommandToTest(VisualGridRunningTest test) {
        // add close command
        CloseCommand forgottenCloseCommand =
                new CloseCommand(false, false, false, test.testId);

        test.error = MissingBatchClose
                .replace("{app_name}", test.openConfiguration.getAppName())
                .replace("{test_name}", test.openConfiguration.getTestName());
        test.addCommand(forgottenCloseCommand);
    }



    /**
     * The {app_name} and {test_name} tokens are replaced with the names from the test's open
     * configuration.
     */
    private static final String MissingBatchClose = "Test {appname=" +
            "{app_name}" + ", testname=" + "{test_name}" +
            "} did not call close before runner.getAllTestResults()";

    /**
     * Counts a test as open while its open is Executing, or after its open has finished until its
     * close is Finished. Examples: open Finished with close Executing counts; open Finished with
     * close Finished does not; open still Ready does not.
     */
    private int currentlyRunningTestsAmount() {
        int currentlyOpenedTests = 0;

        synchronized (runningTests) {
            for (VisualGridRunningTest test : runningTests) {
                EyesCommand openCommand = test.openCommand();
                if (openCommand != null && openCommand.state == EyesCommand.State.Executing) {
                    currentlyOpenedTests++;
                } else {
                    EyesCommand closeCommand = test.closeCommand();
                    // A failed open ends with both its open and its abort close Finished, so it
                    // drops out of this count.
                    if (openCommand != null && openCommand.state == EyesCommand.State.Finished &&
                            (closeCommand == null || closeCommand.state != EyesCommand.State.Finished))
                    {
                        currentlyOpenedTests++;
                    }
                }
            }
        }

        return currentlyOpenedTests;
    }

    /**
     * Linear search by testId that returns null when no test matches. Callers treat null as an
     * output to skip.
     */
    private VisualGridRunningTest getTestById(String testId) {
        synchronized (runningTests) {
            for (VisualGridRunningTest test : runningTests) {
                if (test.testId.equals(testId))
                    return test;
            }
        }
        return null;
    }

    /**
     * Lets the test prepare itself for abort, keeps the error, and adds an aborting CloseCommand
     * that saves neither new nor failed tests.
     */
    private void prepareOpenedTestToAbort(VisualGridRunningTest test, String err) {
        test.prepareOpenedTestToAbort();
        test.error = err;
        CloseCommand abortCommand = new CloseCommand(true, false, false, test.testId);
        test.addCommand(abortCommand);
    }

    /**
     * Removes what was queued after the open, marks the open Finished with the error, adds an
     * already-finished aborting close, and records a Failed result. The test can then count as
     * finished without another server call.
     */
    private void prepareTestToAbortAfterOpenWithError(VisualGridRunningTest test, String error) {
        test.error = error;
        // open command
        OpenCommand openCommand = test.openCommand();
        // Creates an open command if the test has none, so the open carries the error either way.
        if (openCommand == null) {
            openCommand = new OpenCommand(test.configuration, test.testId);
        } else {
            // prioritizing
            test.removeAllCommandsAfterCommand(openCommand);
        }

        openCommand.error = error;
        openCommand.state = EyesCommand.State.Finished;
        test.commands.add(openCommand);

        // close command
        CloseCommand abortCommand = new CloseCommand(true, false, false, test.testId);
        abortCommand.setSession(test.session);
        abortCommand.state = EyesCommand.State.Finished;
        test.commands.add(abortCommand);

        // result
        // creating results for every test
        TestResults testResults = new TestResults();
        testResults.setStatus(TestResultsStatus.Failed);

        allResults.add(new TestResultContainer(testResults,
                test.deviceInfo, new TestFailedException("Unable to execute Open command: " + test.error)));
    }

    /**
     * Keeps the error and finishes the close so the test can count as finished.
     * closeServiceIteration adds the result.
     */
    private void prepareTestToAbortAfterCloseWithError(VisualGridRunningTest test, String error) {
        test.error = error;
        CloseCommand closeCommand = test.closeCommand();
        if (closeCommand != null) {
            closeCommand.state = EyesCommand.State.Finished;
        }
    }


    // THE FUNCTIONS BELOW ARE ALIAN FOR EYES THREAD

    private void takeRenderingInfo() {
        // Made once, and every later RenderCommand reuses the value.
        renderingInfo = restClient.getRenderingInfo();
    }

    // SYNCRHONIZATION
    // call to notify runner about a new task

    private void awakeFromNoPendingTasksLock() {
        logger.verbose("awaking NO_PENDING_TASKS_LOCK");
        synchronized (NO_PENDING_TASKS_LOCK) {
            // notify rather than notifyAll, since the only wait on this lock in this class is the
            // one in run().
            NO_PENDING_TASKS_LOCK.notify();
        }
    }

    /**
     * True if any test reports executing, any request queue has entries, or any service has
     * pending work. False makes the runner wait.
     */
    private boolean isPendingTasks() {
        for (VisualGridRunningTest test : runningTests) {
            if (test.isExecuting())
                return true;
        }

        return !openQueue.isEmpty() ||
                !checkQueue.isEmpty() ||
                !closeQueue.isEmpty() ||
                !abortQueue.isEmpty() ||
                openService.isPendingTasks() ||
                jobInfoService.isPendingTasks() ||
                resourceUploadService.isPendingTasks() ||
                resourceMapUploadService.isPendingTasks() ||
                renderService.isPendingTasks() ||
                checkService.isPendingTasks() ||
                closeService.isPendingTasks();
    }


    // Eyes thread waits here for runner to finish his work
    private final Object FINISH_LOCK = new Object();

    private final long FINISH_LOCK_TIMEOUT = 1800000; // 30 minutes in milis

    /**
     * Rethrows the runner's stored failure. If check() was not called since the last wait, it
     * returns the results collected so far without waiting. Otherwise it wakes the runner and
     * waits until all tests are finished or the runner fails, re-checking on each FINISH_LOCK
     * notify or every 60 seconds.
     */
    public List<TestResultContainer> awaitAllResults() throws InterruptedException {
        // A stored runner failure is rethrown first, even when no check was made.
        if (mEyesServiceException != null) {
            throw mEyesServiceException;
        }

        if (!isToWaitForTestResults) {
            return getAllResults();
        }

        // Set when the results are awaited, not when some test's close ends, so that tests opened
        // after another one closed still run. From now on open(), check(), close() and abort()
        // are ignored, and runningTestsIteration gives every test still lacking a close command a
        // forgotten-close command that carries an error.
        allTestsIsReady = true;
        // Wakes the runner so it adds forgotten closes without waiting out its 60-second wait.
        awakeFromNoPendingTasksLock();

        // elapsedRealtime keeps counting through deep sleep, so the timeout follows wall time
        // since the wait began.
        long preTime = SystemClock.elapsedRealtime();
        synchronized (FINISH_LOCK) {
            // Testing allTestsFinished while holding FINISH_LOCK means the loop's notifyAll cannot
            // fall between the test and the wait.
            while (!allTestsFinished()) {
                if (mEyesServiceException != null) {
                    throw mEyesServiceException;
                }
                // The timeout is checked only on each wake, so it can be reported up to about 60
                // seconds after FINISH_LOCK_TIMEOUT has passed.
                if (SystemClock.elapsedRealtime() - preTime > FINISH_LOCK_TIMEOUT) {
                    throw new InterruptedException("Waiting for test results exceeded timeout of: " + FINISH_LOCK_TIMEOUT);
                }
                logger.verbose("waiting on FINISH_LOCK");
                // Bounded, so a runner failure or the timeout is noticed within a minute even
                // without a notify.
                FINISH_LOCK.wait(60000);
                logger.verbose("awake from FINISH_LOCK");
            }
        }
        // Reset so that a later call made without a new check returns the results at once.
        isToWaitForTestResults = false;
        return getAllResults();
    }

    /**
     * Returns a copy, so the caller's list does not change as later closes add results.
     */
    private List<TestResultContainer> getAllResults() {
        List<TestResultContainer> resultsCopy;
        synchronized (allResults) {
            resultsCopy = new ArrayList<>(allResults);
        }
        return resultsCopy;
    }

    // CLOSING

    public void stopServices() {
        // Clears the awaited flag, so open(), check(), close() and abort() no longer return early
        // on that check.
        allTestsIsReady = false;
        isRunning.set(false);
        // Wakes a parked runner so it sees isRunning false and exits without waiting out the
        // 60-second timeout. A pass already under way still completes.
        awakeFromNoPendingTasksLock();
    }
}
