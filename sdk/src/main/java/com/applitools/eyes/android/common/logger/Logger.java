package com.applitools.eyes.android.common.logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Passes messages to a LogHandler. Without a handler messages are dropped. Every mask value
 * loaded from the build configuration is replaced by "***" before a message is passed on.
 */
public class Logger {
    private static final String MASK = "***";

    private volatile LogHandler logHandler = NullLogHandler.INSTANCE;
    private volatile List<String> maskValues = Collections.emptyList();

    public Logger() {
    }

    /**
     * Never null: with no handler set, the returned handler drops everything.
     */
    public LogHandler getLogHandler() {
        return logHandler;
    }

    /**
     * A null handler turns logging off.
     */
    public void setLogHandler(LogHandler logHandler) {
        this.logHandler = logHandler != null ? logHandler : NullLogHandler.INSTANCE;
    }

    public void log(String message) {
        logHandler.onMessage(false, mask(message));
    }

    public void verbose(String message) {
        logHandler.onMessage(true, mask(message));
    }

    public void error(String message) {
        logHandler.onMessage(false, "ERROR: " + mask(message));
    }

    /**
     * Takes a comma-separated list of values to hide in every later message, e.g. "key1,token2".
     * Blanks around values are trimmed and empty values skipped; null clears the list.
     */
    public void loadApplitoolsMaskValues(String commaSeparatedValues) {
        List<String> values = new ArrayList<>();
        if (commaSeparatedValues != null) {
            for (String value : commaSeparatedValues.split(",")) {
                String trimmed = value.trim();
                if (!trimmed.isEmpty()) {
                    values.add(trimmed);
                }
            }
        }
        maskValues = Collections.unmodifiableList(values);
    }

    private String mask(String message) {
        if (message == null) {
            return null;
        }
        String result = message;
        for (String value : maskValues) {
            result = result.replace(value, MASK);
        }
        return result;
    }

    /**
     * The handler used when none is set: it drops every message.
     */
    private static final class NullLogHandler implements LogHandler {
        static final NullLogHandler INSTANCE = new NullLogHandler();

        @Override
        public void onMessage(boolean isVerbose, String message) {
        }

        @Override
        public void close() {
        }

        @Override
        public boolean isOpen() {
            return false;
        }

        @Override
        public void open() {
        }
    }
}
