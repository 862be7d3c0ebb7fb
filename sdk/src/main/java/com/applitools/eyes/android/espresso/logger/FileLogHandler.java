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

/**
 * Sends log messages to a file.
 */
public class FileLogHandler implements LogHandler {

    /**
     * Shared named logger: each new handler adds another FileHandler to it, so later messages go
     * to every file added so far.
     */
    private Logger logger;
    private boolean verbose;
    /**
     *  Initializes a file log handler.
     */
    public FileLogHandler(String fileName, boolean append, boolean verbose) {
        ArgumentGuard.notNullOrEmpty(fileName, "fileName");
        logger = Logger.getLogger("EyesLog");
        this.verbose = verbose;
        FileHandler fileHandler;
            /* Construct path */
        try {
            // The file sits in the log directory. An IOException from finding the directory or
            // opening the file is rethrown as EyesException.
            fileHandler = new FileHandler(getLogDirectory().getAbsolutePath() + "/" + fileName,
                    append);
            logger.addHandler(fileHandler);

            SimpleFormatter formatter = new SimpleFormatter();
            fileHandler.setFormatter(formatter);

        } catch (IOException e) {
            throw new EyesException("FileLogHandler: ", e);
        }
    }

    /**
     * Initializes a file log handler.
     */
    public FileLogHandler(boolean verbose) {
        // Defaults to eyes.log and appends to any existing content.
        this("eyes.log",true, verbose);
    }

    public void onMessage(boolean isVerbose, String message) {
        // Non-verbose messages are always written. Verbose ones are written only when this handler
        // was built with verbose true.
        if (logger != null && (!isVerbose || this.verbose)) {
            logger.info(message);
        }
    }

    public void close() {
    }

    /**
     * The file is opened by the constructor, so there is nothing more to open.
     */
    public void open() {
    }

    public boolean isOpen() {
        return logger != null;
    }

    private File getLogDirectory() throws IOException {
        String outputDirPath = Environment.getExternalStorageDirectory().getPath() + "/applitools/logs";
        File outputDir = findWritableDirectory(new File(outputDirPath));
        if (outputDir == null) {
            throw new IOException("Can not create directory for logs. If you use API 23 and higher you need permission for access to storage.");
        }
        return outputDir;
    }

    /**
     * Returns null instead of throwing when the directory cannot be created or is not a writable
     * directory.
     */
    private static File findWritableDirectory (File preferredDir) throws IOException
    {
        try
        {
            ensureDirectory(preferredDir);

            // If we got here, the output dir exists; use it only if it is writable.
            if (preferredDir.isDirectory() && preferredDir.canWrite())
            {
                return preferredDir;
            }
        }
        catch (IOException e)
        {
        }

        return null;
    }

    private static void ensureDirectory(File dir) throws IOException
    {
        // Ensure parent directories exist, so we can create the subdirectory.
        File parent = dir.getParentFile();
        // Creates missing ancestors first, top-down, and each level reached is also passed to
        // MediaScanner.scan.
        if (!parent.exists()) { ensureDirectory(parent); }

        if (!dir.exists())
        {
            if (!dir.mkdirs())
            {
                throw new IOException("Can not create output dir: " + dir.getAbsolutePath());
            }
        }

        // Note: we get here only if the directory exists, because a failed mkdirs() throws above.
        MediaScanner.scan(dir);
    }
}
