/*
 * Wraps an engine ProcessInstance and exposes only its id and its archived flag, each read from
 * the wrapped instance on every call.
 */
package org.telnevio.forms.server.accessor.api.utils;

import org.telnevio.engine.api.ProcessInstance;

/**
 * Read access to a process instance of the engine.
 */
public class ProcessInstanceAccessor {

    private final ProcessInstance processInstance;

    public ProcessInstanceAccessor(final ProcessInstance processInstance) {
        this.processInstance = processInstance;
    }

    public long getId() {
        return processInstance.getId();
    }

    public boolean isArchived() {
        return processInstance.isArchived();
    }

}
