/*
 * Writes Eyes log messages to a file through the java.util.logging logger named EyesLog. The
 * constructor builds the path under external storage in applitools/logs, creating missing
 * directories and passing each one to LogFileUtils.restrict, and then attaches a FileHandler with
 * the simple formatter. onMessage filters out verbose messages as configured and forwards the rest
 * at INFO level.
 */
package com.applitools.eyes.android.espresso.logger;

import android.os.Environment;

import com.applitools.eyes.android.common.exceptions.EyesException;
import com.applitools.eyes.android.common.logger.LogHandler;
import com.applitools.eyes.android.common.utils.ArgumentGuard;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class FileLogHandler implements LogHandler {

    private Logger logger;
    private boolean verbose;

    public FileLogHandler(String fileName, boolean append, boolean isVerbose) {
        ArgumentGuard.notNullOrEmpty(fileName, "fileName");
        // getLogger returns the same named logger every time, so each instance adds one more
        // handler, and each message goes to every file attached so far.
        this.logger = Logger.getLogger("EyesLog");
        this.verbose = isVerbose;
        try {
            FileHandler fh = new FileHandler(
                    getLogDirectory().getAbsolutePath() + "/" + fileName,
                    append
            );
            logger.addHandler(fh);
            fh.setFormatter(new SimpleFormatter());
        } catch (IOException e) {
            // Directory failures also arrive here as an IOException, so any setup problem becomes
            // an EyesException.
            throw new EyesException("FileLogHandler: ", e);
        }
    }

    public FileLogHandler(boolean isVerbose) {
        this("eyes.log", true, isVerbose);
    }

    @Override
    public void onMessage(boolean verbose, String logString) {
        if (logger != null) {
            // Non-verbose messages always pass; verbose ones pass only when the handler was built
            // as verbose.
            if (!verbose || this.verbose) {
                logger.info(logString);
            }
        }
    }

    private File getLogDirectory() throws IOException {
        final String logDirectory = "/applitools/logs";
        File rootDirectory = new File(Environment.getExternalStorageDirectory().getPath() +
                logDirectory);
        File directory = getWritableDirectory(rootDirectory);
        if (directory == null) {
            throw new IOException("Can not create directory for logs. " +
                    "If you use API 23 and higher you need permission for access to storage.");
        }
        return directory;
    }

    /**
     * Any IOException is swallowed and reported as null, so getLogDirectory raises a single
     * message that mentions the storage permission.
     */
    private static File getWritableDirectory(File directory) throws IOException {
        try {
            ensureDirectoryExists(directory);
            if (directory.isDirectory() && directory.canWrite()) {
                return directory;
            }
        } catch (IOException e) {
        }

        return null;
    }

    private static void ensureDirectoryExists(File directory) throws IOException {
        File parentDir = directory.getParentFile();
        // The recursion first climbs to the nearest existing ancestor, so directories are created
        // and passed to restrict from the top down.
        if (!parentDir.exists()) {
            ensureDirectoryExists(parentDir);
        }
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Can not create output dir: " + directory.getAbsolutePath());
        }
        LogFileUtils.restrict(directory);
    }
}
