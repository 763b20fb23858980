/*
 * Picks one of three engine-client calls to run a connector against a process instance and returns
 * the map that call yields. The instantiation flag is tested first and the instance's archived
 * state second. All three calls receive the same connector id, version, engine input parameters,
 * input values, operations, context and instance id.
 */
package org.telnevio.forms.server.api.impl;

import java.io.Serializable;
import java.util.Map;

import org.telnevio.forms.server.exception.BPMEngineException;
import org.telnevio.forms.server.accessor.api.ConnectorExecutorEngineClient;
import org.telnevio.forms.server.accessor.api.utils.ProcessInstanceAccessor;

/**
 * Executes a connector in the context of a process instance.
 */
public class ProcessInstanceConnectorExecutor {

    /**
     * The only collaborator. It is set once in the constructor and used by every execute call.
     */
    private final ConnectorExecutorEngineClient engineClient;

    public ProcessInstanceConnectorExecutor(final ConnectorExecutorEngineClient engineExecutor) {
        engineClient = engineExecutor;
    }

    public Map<String, Serializable> execute(final ConnectorExecutorDescription connector, final Map<String, Serializable> context,
            final ProcessInstanceAccessor processInstance, final boolean atProcessInstanciation) throws BPMEngineException {
        // Because the flag is checked first, isArchived is never consulted when execution happens
        // at process instantiation.
        if (atProcessInstanciation) {
            return engineClient.executeConnectorAtProcessInstantiation(connector.getId(), connector.getVersion(),
                    connector.getEngineInputParameters(), connector.getInputValues(), connector.getOperations(), context, processInstance.getId());
        } else {
            // Archived instances go to the completed-instance variant, and live instances go to
            // the plain one.
            if (processInstance.isArchived()) {
                return engineClient.executeConnectorOnCompletedProcessInstance(connector.getId(), connector.getVersion(),
                        connector.getEngineInputParameters(), connector.getInputValues(), connector.getOperations(), context, processInstance.getId());
            } else {
                return engineClient.executeConnectorOnProcessInstance(connector.getId(), connector.getVersion(), connector.getEngineInputParameters(),
                        connector.getInputValues(), connector.getOperations(), context, processInstance.getId());
            }
        }
    }

}
