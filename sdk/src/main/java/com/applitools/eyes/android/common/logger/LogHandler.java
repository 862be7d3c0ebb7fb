/*
 * Receives log messages flagged as verbose or not, and can be opened and closed.
 */
package com.applitools.eyes.android.common.logger;

public interface LogHandler {
    void onMessage(boolean isVerbose, String message);
    void close();
    boolean isOpen();
    void open();
}
