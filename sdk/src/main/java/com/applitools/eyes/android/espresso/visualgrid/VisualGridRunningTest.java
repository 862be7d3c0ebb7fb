/*
 * Holds the state of one test on one device: its identifiers, configurations, session and an
 * ordered list of EyesCommand objects that the rest of the pipeline adds to and scans. Most
 * methods are linear scans of that list filtered by command type, state or checkId, returning the
 * first match or null. The next-render and next-check methods keep order: only the earliest
 * unfinished command of a type may be handed out. Other methods trim the list when a test is
 * aborted or cut short, and report whether the test has finished or still has pending work.
 */
package com.applitools.eyes.android.espresso.visualgrid;

import com.applitools.eyes.android.common.AndroidDeviceInfo;
import com.applitools.eyes.android.common.AppEnvironment;
import com.applitools.eyes.android.common.RunningSession;
import com.applitools.eyes.android.common.config.Configuration;
import com.applitools.eyes.android.espresso.visualgrid.commands.CheckCommand;
import com.applitools.eyes.android.espresso.visualgrid.commands.CloseCommand;
import com.applitools.eyes.android.espresso.visualgrid.commands.EyesCommand;
import com.applitools.eyes.android.espresso.visualgrid.commands.JobInfoCommand;
import com.applitools.eyes.android.espresso.visualgrid.commands.OpenCommand;
import com.applitools.eyes.android.espresso.visualgrid.commands.RenderCommand;
import com.applitools.eyes.android.espresso.visualgrid.commands.ResourceMapUploadCommand;
import com.applitools.eyes.android.espresso.visualgrid.commands.ResourceUploadCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class VisualGridRunningTest {
    /**
     * A random UUID generated per instance, separate from the caller-supplied userTestId.
     */
    final String testId;
    final String userTestId;
    final AndroidDeviceInfo deviceInfo;
    /**
     * Wrapped with Collections.synchronizedList, so individual add and remove calls are
     * synchronized.
     */
    List<EyesCommand> commands;
    /**
     * Copied into each Check and Close command when it is added, so commands queued before this is
     * set receive null.
     */
    RunningSession session;
    Configuration configuration;

    /**
     * Must be set before defaultEnvironment is called, since that method reads the host OS, host
     * app and viewport from it.
     */
    Configuration openConfiguration;
    Configuration checkConfiguration;

    String error;
    AppEnvironment environment;
    String parentBranchBaselineSavedBefore;
    String agentRunId;

    /**
     * Leaves the final fields null, and commands and every other field stay null as well.
     */
    private VisualGridRunningTest() {
        testId = null;
        userTestId = null;
        deviceInfo = null;
    }

    public VisualGridRunningTest(String userTestId, AndroidDeviceInfo deviceInfo, Configuration configuration, String parentBranchBaselineSavedBefore) {
        this.userTestId = userTestId;
        this.deviceInfo = deviceInfo;
        testId = UUID.randomUUID().toString();
        commands = Collections.synchronizedList(new ArrayList<>());
        this.configuration = configuration;
        // The test name plus a fresh UUID. For example, a test named Login gives "Login_" followed
        // by the 36 UUID characters.
        this.agentRunId = configuration.getTestName() + '_' + UUID.randomUUID().toString();
        this.parentBranchBaselineSavedBefore = parentBranchBaselineSavedBefore;
    }

    /**
     * Check and Close commands capture the session as it is at this moment; a later change to
     * session does not reach them.
     */
    public void addCommand(EyesCommand command) {
        if (command.type == EyesCommand.Type.Check) {
            ((CheckCommand) command).runningSession = session;
        }
        if (command.type == EyesCommand.Type.Close) {
            ((CloseCommand) command).setSession(session);
        }
        commands.add(command);
    }

    /**
     * Returns the first JobInfo command, or null when none is queued. openCommand and closeCommand
     * below do the same for their own types.
     */
    public JobInfoCommand jobInfoCommand() {
        JobInfoCommand jobInfoCommand = null;
        for (EyesCommand command : commands) {
            if (command.type == EyesCommand.Type.JobInfo) {
                jobInfoCommand = (JobInfoCommand) command;
                break;
            }
        }
        return jobInfoCommand;
    }

    public OpenCommand openCommand() {
        OpenCommand openCommand = null;
        for (EyesCommand command : commands) {
            if (command.type == EyesCommand.Type.Open) {
                openCommand = (OpenCommand) command;
                break;
            }
        }
        return openCommand;
    }

    /**
     * Returns only a Ready command, so an upload that is executing or finished is skipped.
     * readyResourceUploadCommands below collects every Ready upload instead of just the first.
     */
    public EyesCommand nextResourceUploadCommand() {
        EyesCommand resourceUploadCommand = null;
        for (EyesCommand command : commands) {
            if (command.type == EyesCommand.Type.ResourceUpload && command.state == EyesCommand.State.Ready) {
                resourceUploadCommand = command;
                break;
            }
        }
        return resourceUploadCommand;
    }

    public List<EyesCommand> readyResourceUploadCommands() {
        List<EyesCommand> readyResourceUploadCommands = new ArrayList<>();
        for (EyesCommand command : commands) {
            if (command.type == EyesCommand.Type.ResourceUpload && command.state == EyesCommand.State.Ready) {
                readyResourceUploadCommands.add(command);
            }
        }
        return readyResourceUploadCommands;
    }

    public List<EyesCommand> readyResourceMapUploadCommands() {
        List<EyesCommand> readyResourceMapUploadCommands = new ArrayList<>();
        for (EyesCommand command : commands) {
            if (command.type == EyesCommand.Type.ResourceMapUpload && command.state == EyesCommand.State.Ready) {
                readyResourceMapUploadCommands.add(command);
            }
        }
        return readyResourceMapUploadCommands;
    }

    public List<CheckCommand> getAllCheckCommands() {
        List<CheckCommand> checkCommands = new ArrayList<>();
        for (EyesCommand command : commands) {
            if (command.type == EyesCommand.Type.Check) {
                checkCommands.add(((CheckCommand) command));
            }
        }
        return checkCommands;
    }

    public List<RenderCommand> getAllRenderCommands() {
        List<RenderCommand> renderCommands = new ArrayList<>();
        for (EyesCommand command : commands) {
            if (command.type == EyesCommand.Type.Render) {
                renderCommands.add(((RenderCommand) command));
            }
        }
        return renderCommands;
    }

    /**
     * Returns the first command of this type whose checkId equals the argument, or null if there
     * is none. The map upload, render and check lookups below follow the same pattern.
     */
    public ResourceUploadCommand resourceUploadCommand(String checkId) {
        for (EyesCommand command : commands) {
            if (command.type == EyesCommand.Type.ResourceUpload && ((ResourceUploadCommand) command).checkId.equals(checkId)) {
                return (ResourceUploadCommand) command;
            }
        }
        return null;
    }

    public ResourceMapUploadCommand resourceMapUploadCommand(String checkId) {
        for (EyesCommand command : commands) {
            if (command.type == EyesCommand.Type.ResourceMapUpload && ((ResourceMapUploadCommand) command).checkId.equals(checkId)) {
                return (ResourceMapUploadCommand) command;
            }
        }
        return null;
    }

    public RenderCommand renderCommand(String checkId) {
        for (EyesCommand command : commands) {
            if (command.type == EyesCommand.Type.Render && ((RenderCommand) command).checkId.equals(checkId)) {
                return (RenderCommand) command;
            }
        }
        return null;
    }

    public CheckCommand checkCommand(String checkId) {
        for (EyesCommand command : commands) {
            if (command.type == EyesCommand.Type.Check && ((CheckCommand) command).checkId.equals(checkId)) {
                return (CheckCommand) command;
            }
        }
        return null;
    }

    /**
     * Walks Render commands in queue order and skips the Finished ones. The first one that is
     * NotReady or Executing ends the search with null, so a later Ready render has to wait.
     * Example: Finished, Executing, Ready gives null, while Finished, Ready gives the second
     * command.
     */
    public RenderCommand nextRenderCommand() {
        for (EyesCommand command : commands) {
            if (command.type == EyesCommand.Type.Render) {
                switch (command.state) {
                    case NotReady:
                    case Executing:
                        return null;
                    case Ready:
                        return (RenderCommand) command;
                }
            }
        }
        return null;
    }

    /**
     * Applies the same ordering rule as nextRenderCommand to Check commands, so checks are handed
     * out strictly in the order they were added.
     */
    public CheckCommand nextCheckCommand() {
        for (EyesCommand command : commands) {
            if (command.type == EyesCommand.Type.Check) {
                switch (command.state) {
                    case NotReady:
                    case Executing:
                        return null;
                    case Ready:
                        return (CheckCommand) command;
                }
            }
        }
        return null;
    }

    public CloseCommand closeCommand() {
        CloseCommand closeCommand = null;
        for (EyesCommand command : commands) {
            if (command.type == EyesCommand.Type.Close) {
                closeCommand = (CloseCommand) command;
                break;
            }
        }
        return closeCommand;
    }

    /**
     * Returns true when no Check is queued, because the loop then finds nothing unfinished.
     */
    public boolean allChecksAreFinished() {
        for (EyesCommand command : commands) {
            if (command.type == EyesCommand.Type.Check && command.state != EyesCommand.State.Finished) {
                return false;
            }
        }
        return true;
    }

    /**
     * Acts on every matching upload command, not just the first one.
     */
    public void removeResource(String checkId) {
        for (EyesCommand command : commands) {
            if (command.type == EyesCommand.Type.ResourceUpload && ((ResourceUploadCommand) command).checkId.equals(checkId)) {
                ((ResourceUploadCommand) command).removeResource();
            }
        }
    }

    /**
     * Keeps only Open commands and drops every queued upload, render, check and close, leaving
     * just the opened session.
     */
    public void prepareOpenedTestToAbort() {
        List<EyesCommand> toDeleteCommands = new ArrayList<>();
        for (EyesCommand command : commands) {
            if (command.type != EyesCommand.Type.Open)
                toDeleteCommands.add(command);
        }
        commands.removeAll(toDeleteCommands);
    }

    /**
     * Builds an environment from the host OS, host app and viewport in openConfiguration, plus the
     * device name. The OS and host app are passed both to the constructor and to the setters.
     */
    public AppEnvironment defaultEnvironment() {
        final String deviceName = deviceInfo.getDeviceName();
        final AppEnvironment appEnv = new AppEnvironment(openConfiguration.getHostOS(),
                openConfiguration.getHostApp(),
                openConfiguration.getViewportSize());

        appEnv.setOsInfo(openConfiguration.getHostOS());
        appEnv.setHostingAppInfo(openConfiguration.getHostApp());
        appEnv.setDeviceInfo(deviceName);
        return appEnv;
    }

    public boolean isCloseOrAbortCalled() {
        // Expects a non-empty list. It returns true only when the last entry is a Close command,
        // so the answer depends on nothing having been queued after the close.
        EyesCommand lastCommand = commands.get(commands.size() - 1);
        return lastCommand.type == EyesCommand.Type.Close;
    }

    public void removeAllCommandsAfterCommand(EyesCommand command) {
        // The command must be in the list, because an index of -1 makes subList throw. The sublist
        // starts at the command itself, so that command is removed along with everything after it.
        int index = commands.indexOf(command);
        List<EyesCommand> sublist = commands.subList(index, commands.size());
        commands.removeAll(sublist);
    }

    public boolean isFinished() {
        CloseCommand closeCommand = closeCommand();
        // The test counts as finished only when a Close command exists and has reached Finished.
        return closeCommand != null && closeCommand.state == EyesCommand.State.Finished;
    }

    public String shortDescription() {
        return "Test=" + deviceInfo.toString();
    }

    public String description() {
        StringBuilder result = new StringBuilder();
        String deviceName = deviceInfo.getDeviceName();
        String screenOrientation = deviceInfo.getScreenOrientation().name();
        // The device name and orientation are appended with no separator between them, followed by
        // each command's own description.
        result.append("Test ").append(deviceName).append(screenOrientation).append( ", commands:[");
        for (EyesCommand command: commands) {
            result.append(command.description());
        }
        result.append("]");
        return result.toString();
    }

    public String getParentBranchBaselineSavedBefore() {
        return parentBranchBaselineSavedBefore;
    }

    public boolean isExecuting() {
        for (EyesCommand command : commands) {
            // Ready counts as executing, so the method returns true when any command is waiting to
            // run or running. A list that holds only NotReady and Finished commands gives false.
            if (command.state == EyesCommand.State.Executing || command.state == EyesCommand.State.Ready) {
                return true;
            }
        }
        return false;
    }
}
