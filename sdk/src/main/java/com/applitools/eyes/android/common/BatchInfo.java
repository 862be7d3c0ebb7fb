package com.applitools.eyes.android.common;

import com.applitools.eyes.android.common.utils.Iso8601CalendarSerializer;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Groups tests. The id is a new random UUID unless set, so it is never null; tests that should
 * share a batch must share the BatchInfo or its id.
 */
public class BatchInfo {
    private String id;
    private String name;
    private final Calendar startedAt;

    public BatchInfo() {
        this(null);
    }

    public BatchInfo(String name) {
        this.id = UUID.randomUUID().toString();
        this.name = name;
        this.startedAt = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    }

    public String getId() {
        return id;
    }

    /**
     * A null id is ignored, so the batch keeps a usable id.
     */
    public void setId(String id) {
        if (id != null) {
            this.id = id;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @JsonSerialize(using = Iso8601CalendarSerializer.class)
    public Calendar getStartedAt() {
        return startedAt;
    }

    @Override
    public String toString() {
        return "'" + name + "' - " + id;
    }
}
