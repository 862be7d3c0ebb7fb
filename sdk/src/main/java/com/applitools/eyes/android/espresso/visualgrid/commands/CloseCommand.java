/*
 * Carries the settings for ending one test session and builds the close service input from them.
 * The command stays NotReady until setSession supplies the session.
 */
package com.applitools.eyes.android.espresso.visualgrid.commands;

import com.applitools.eyes.android.common.RunningSession;
import com.applitools.eyes.android.espresso.visualgrid.service.CloseServiceInput;

public class CloseCommand extends EyesCommand {


    RunningSession session;
    boolean isAborted;
    boolean saveFailedTests;
    boolean saveNewTests;

    public CloseCommand(boolean isAborted, boolean saveNewTests, boolean saveFailedTests, String testId) {
        super(Type.Close, testId);
        this.isAborted = isAborted;
        this.saveNewTests = saveNewTests;
        this.saveFailedTests = saveFailedTests;
    }

    /**
     * Supplying the session is what marks the command Ready, because dataForService reads the
     * session.
     */
    public void setSession(RunningSession session) {
        this.session = session;
        this.state = State.Ready;
    }

    public CloseServiceInput dataForService(){
        boolean isNewSession = session.getIsNewSession();
        // A new session follows saveNewTests and any other follows saveFailedTests. For example, a
        // new session with saveNewTests true and saveFailedTests false gives save = true.
        boolean save = isNewSession ? saveNewTests : saveFailedTests;
        return new CloseServiceInput(session, isAborted, save, testId);
    }
}
