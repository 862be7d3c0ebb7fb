package com.applitools.eyes.android.common;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Source-control branch data for a batch. Jackson maps the fields to the capitalised JSON names,
 * so renaming a field does not change the JSON.
 */
public class BatchInfoConfig {

    @JsonProperty("ScmSourceBranch")
    private String scmSourceBranch;
    @JsonProperty("ScmTargetBranch")
    private String scmTargetBranch;
    @JsonProperty("ScmMergeBaseTime")
    private String scmMergeBaseTime;

    /**
     * Will be propagated with the session start info if the batch is being used.
     */
    public String getScmSourceBranch() {
        return scmSourceBranch;
    }

    /**
     * Will be propagated with the session start info if the batch is being used.
     */
    public String getScmTargetBranch() {
        return scmTargetBranch;
    }

    /**
     * The timestamp of the latest commit on the target branch.
     * This will be propagated with the session start info if the batch is being used.
     */
    public String getScmMergeBaseTime() {
        return scmMergeBaseTime;
    }
}
