package org.telnevio.engine.api;

import java.io.Serializable;
import java.util.Map;

/**
 * Stand-in for the BPM engine: the task of a process instance. It runs once; then it keeps the data of its instance
 * as they were at its completion.
 */
public class ActivityInstance {

    private final long id;

    private final long processInstanceId;

    private Map<String, Serializable> completionData;

    ActivityInstance(final long id, final long processInstanceId) {
        this.id = id;
        this.processInstanceId = processInstanceId;
    }

    public long getId() {
        return id;
    }

    public long getProcessInstanceId() {
        return processInstanceId;
    }

    public boolean isArchived() {
        return completionData != null;
    }

    void archive(final Map<String, Serializable> data) {
        completionData = data;
    }

    Map<String, Serializable> getCompletionData() {
        return completionData;
    }

}
