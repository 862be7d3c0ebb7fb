package com.applitools.eyes.android.common.logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Prints log messages to standard output. A handler that is not verbose drops verbose messages.
 */
public class StdoutLogHandler implements LogHandler {
    private final boolean isVerbose;

    public StdoutLogHandler(boolean isVerbose) {
        this.isVerbose = isVerbose;
    }

    @Override
    public void onMessage(boolean verbose, String message) {
        if (!verbose || isVerbose) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            System.out.println(time + " [" + Thread.currentThread().getName() + "] " + message);
        }
    }

    @Override
    public void close() {
    }

    @Override
    public boolean isOpen() {
        return true;
    }

    @Override
    public void open() {
    }
}
