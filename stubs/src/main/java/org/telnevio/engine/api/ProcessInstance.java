package org.telnevio.engine.api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the BPM engine: a started process, with its data as it is now and as it was at instantiation.
 */
public class ProcessInstance {

    private final long id;

    private final long processDefinitionId;

    private final Map<String, Serializable> data;

    private final Map<String, Serializable> instantiationData;

    private boolean archived;

    private Long taskId;

    ProcessInstance(final long id, final long processDefinitionId, final Map<String, Serializable> data) {
        this.id = id;
        this.processDefinitionId = processDefinitionId;
        this.data = data;
        instantiationData = new HashMap<String, Serializable>(data);
    }

    public long getId() {
        return id;
    }

    public long getProcessDefinitionId() {
        return processDefinitionId;
    }

    public boolean isArchived() {
        return archived;
    }

    /**
     * @return the id of the instance's task, or null when its process has none
     */
    public Long getTaskId() {
        return taskId;
    }

    void setTaskId(final Long taskId) {
        this.taskId = taskId;
    }

    void archive() {
        archived = true;
    }

    Map<String, Serializable> getData() {
        return data;
    }

    Map<String, Serializable> getInstantiationData() {
        return instantiationData;
    }

}
