/*
 * Relative REST endpoint paths, where segments in braces such as {session_id} and {batch_id} are
 * placeholders for ids.
 */
package com.applitools.eyes.android.common.network;

interface WebMethod {
    String START_SESSION = "/api/sessions/running";
    String STOP_SESSION = "/api/sessions/running/{session_id}";
    /**
     * Holds the same path string as STOP_SESSION.
     */
    String MATCH_WINDOW = "/api/sessions/running/{session_id}";
    String CLOSE_BATCH = "/api/sessions/batches/{batch_id}/close/bypointerid";
    String RENDERING_INFO = "/api/sessions/renderinfo";

    // GRID methods
    String JOB_INFO = "/job-info";
    String UPLOAD_GRID_RESOURCE = "/resources/sha256/";
    String RENDER = "/render";
    String RENDER_STATUS = "/render-status";
}
