/*
 * Runs a connector through the engine's ProcessAPI against one kind of target. Each public method
 * fixes the Scope that matches its target and hands its arguments, with the target's id, to
 * execute, which makes the single executeConnector call. The map the engine returns is passed back
 * as is, and an EngineException is turned into a BPMEngineException. The object keeps no state but
 * the ProcessAPI, so one instance serves any number of calls.
 */
package org.telnevio.forms.server.accessor.api;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.telnevio.engine.api.ProcessAPI;
import org.telnevio.engine.api.ProcessAPI.Scope;
import org.telnevio.engine.exception.EngineException;
import org.telnevio.engine.expression.Expression;
import org.telnevio.engine.operation.Operation;
import org.telnevio.forms.server.exception.BPMEngineException;

/**
 * Executes connectors with the engine: the inputs are evaluated, then the output operations; the results come back by
 * input and variable name.
 */
public class ConnectorExecutorEngineClient {

    /**
     * The engine API every call goes through, fixed at construction; EngineClientFactoryExt builds
     * it from the ProcessAPI of the caller's session.
     */
    private final ProcessAPI processAPI;

    public ConnectorExecutorEngineClient(final ProcessAPI processAPI) {
        this.processAPI = processAPI;
    }

    /**
     * The long is read as a process definition id; connector id, version, inputs, input values,
     * operations and context go to the engine unchanged, and only the scope and id differ between
     * the six public methods.
     */
    public Map<String, Serializable> executeConnectorOnProcessDefinition(final String connectorId, final String version,
            final Map<String, Expression> inputs, final Map<String, Map<String, Serializable>> inputValues, final List<Operation> operations,
            final Map<String, Serializable> context, final long processDefinitionId) throws BPMEngineException {
        return execute(Scope.PROCESS_DEFINITION, processDefinitionId, connectorId, version, inputs, inputValues, operations, context);
    }

    /**
     * Takes a process instance id but sends it with the AT_PROCESS_INSTANTIATION scope instead of
     * PROCESS_INSTANCE; that scope is the only difference from executeConnectorOnProcessInstance.
     */
    public Map<String, Serializable> executeConnectorAtProcessInstantiation(final String connectorId, final String version,
            final Map<String, Expression> inputs, final Map<String, Map<String, Serializable>> inputValues, final List<Operation> operations,
            final Map<String, Serializable> context, final long processInstanceId) throws BPMEngineException {
        return execute(Scope.AT_PROCESS_INSTANTIATION, processInstanceId, connectorId, version, inputs, inputValues, operations, context);
    }

    public Map<String, Serializable> executeConnectorOnProcessInstance(final String connectorId, final String version,
            final Map<String, Expression> inputs, final Map<String, Map<String, Serializable>> inputValues, final List<Operation> operations,
            final Map<String, Serializable> context, final long processInstanceId) throws BPMEngineException {
        return execute(Scope.PROCESS_INSTANCE, processInstanceId, connectorId, version, inputs, inputValues, operations, context);
    }

    /**
     * Same arguments as executeConnectorOnProcessInstance; only the COMPLETED_PROCESS_INSTANCE
     * scope differs.
     */
    public Map<String, Serializable> executeConnectorOnCompletedProcessInstance(final String connectorId, final String version,
            final Map<String, Expression> inputs, final Map<String, Map<String, Serializable>> inputValues, final List<Operation> operations,
            final Map<String, Serializable> context, final long processInstanceId) throws BPMEngineException {
        return execute(Scope.COMPLETED_PROCESS_INSTANCE, processInstanceId, connectorId, version, inputs, inputValues, operations, context);
    }

    /**
     * The long is read as an activity instance id, sent with the ACTIVITY_INSTANCE scope.
     */
    public Map<String, Serializable> executeConnectorOnActivityInstance(final String connectorId, final String version,
            final Map<String, Expression> inputs, final Map<String, Map<String, Serializable>> inputValues, final List<Operation> operations,
            final Map<String, Serializable> context, final long activityInstanceId) throws BPMEngineException {
        return execute(Scope.ACTIVITY_INSTANCE, activityInstanceId, connectorId, version, inputs, inputValues, operations, context);
    }

    /**
     * Same arguments as executeConnectorOnActivityInstance; only the COMPLETED_ACTIVITY_INSTANCE
     * scope differs.
     */
    public Map<String, Serializable> executeConnectorOnCompletedActivityInstance(final String connectorId, final String version,
            final Map<String, Expression> inputs, final Map<String, Map<String, Serializable>> inputValues, final List<Operation> operations,
            final Map<String, Serializable> context, final long activityInstanceId) throws BPMEngineException {
        return execute(Scope.COMPLETED_ACTIVITY_INSTANCE, activityInstanceId, connectorId, version, inputs, inputValues, operations, context);
    }

    /**
     * Shared by all six public methods so the error handling lives in one place; scope and id go
     * first, then the remaining arguments in the order executeConnector takes them.
     */
    private Map<String, Serializable> execute(final Scope scope, final long id, final String connectorId, final String version,
            final Map<String, Expression> inputs, final Map<String, Map<String, Serializable>> inputValues, final List<Operation> operations,
            final Map<String, Serializable> context) throws BPMEngineException {
        try {
            return processAPI.executeConnector(scope, id, connectorId, version, inputs, inputValues, operations, context);
        } catch (final EngineException e) {
            // Keeps the engine's message and sets the engine exception as the cause; a
            // RuntimeException is not caught here and reaches the caller unwrapped.
            throw new BPMEngineException(e.getMessage(), e);
        }
    }

}
