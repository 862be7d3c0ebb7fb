package com.applitools.eyes.android.common;

/**
 * Interface for batch closing request implementations.
 */
public interface IBatchCloser {

    /**
     * Requests to close the specified batch.
     */
    void closeBatch(String batchId);
}
