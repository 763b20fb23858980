/*
 * Submits a form. The connectors attached to its actions run first, in list order; then the engine
 * starts the process or executes the task, with the remaining actions as operations. Each
 * connector's outputs are merged into the caller's context map, so later connectors and the final
 * engine call see them. Connectors run against a copy of that context enriched with the field
 * values, with the document-deleting flag off, while the final call turns it on. A failing
 * connector either aborts the submission with IllegalStateException or is logged and skipped, as
 * its throwing flag decides.
 */
package org.telnevio.forms.server.api.impl;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.telnevio.engine.api.Engine;
import org.telnevio.engine.api.ProcessAPI;
import org.telnevio.engine.exception.EngineException;
import org.telnevio.engine.session.APISession;
import org.telnevio.forms.client.model.Connector;
import org.telnevio.forms.client.model.Expression;
import org.telnevio.forms.client.model.FormAction;
import org.telnevio.forms.client.model.FormFieldValue;
import org.telnevio.forms.client.model.exception.FormAlreadySubmittedException;
import org.telnevio.forms.server.accessor.api.ConnectorExecutorEngineClient;
import org.telnevio.forms.server.accessor.api.EngineClientFactoryExt;
import org.telnevio.forms.server.api.IFormWorkflowExtAPI;
import org.telnevio.forms.server.api.impl.util.ExpressionAdapter;
import org.telnevio.forms.server.exception.BPMEngineException;
import org.telnevio.forms.server.exception.FileTooBigException;

/**
 * Implementation of {@link IFormWorkflowExtAPI}: submits forms and executes connectors with the engine. A connector's
 * inputs and output operations are evaluated with the values of the form's fields.
 */
public class FormWorkflowAPIImpl implements IFormWorkflowExtAPI {

    /**
     * Used only to log connector failures that are not thrown on.
     */
    private static final Logger LOGGER = Logger.getLogger(FormWorkflowAPIImpl.class.getName());

    private final EngineClientFactoryExt engineClientFactory = new EngineClientFactoryExt();

    /**
     * One evaluator per workflow API, used to build the Groovy contexts and to read process
     * instances.
     */
    private final FormExpressionsAPIImpl formExpressionsAPI = new FormExpressionsAPIExtImpl();

    private final ExpressionAdapter expressionAdapter = new ExpressionAdapter();

    @Override
    public long executeActionsAndStartInstance(final APISession session, final long processDefinitionID, final Map<String, FormFieldValue> fieldValues,
            final List<FormAction> actions, final Locale locale, final Map<String, Serializable> context) throws BPMEngineException, FileTooBigException,
            IOException {
        // The context is mutated inside the loop, so each connector sees the outputs of the ones
        // before it. The context must therefore be non-null and writable.
        for (final FormAction action : actions) {
            final Connector connector = action.getConnector();
            if (connector != null) {
                putOutputs(context, executeProcessDefinitionConnector(session, processDefinitionID, connector.getId(), connector.getVersion(),
                        connector.getInputParameters(), connector.getOutputOperations(), connector.isThrowingException(), fieldValues, locale, context));
            }
        }
        try {
            // The context is copied so that the field entries added for the engine call do not
            // leak back into the caller's map. Only EngineException is wrapped: an
            // IllegalStateException from a connector passes through unchanged, and the process is
            // not started.
            return Engine.getProcessAPI(session).startProcess(processDefinitionID, expressionAdapter.getEngineOperations(actions),
                    formExpressionsAPI.generateGroovyContext(session, fieldValues, locale, new HashMap<String, Serializable>(context), true));
        } catch (final EngineException e) {
            throw new BPMEngineException(e.getMessage(), e);
        }
    }

    @Override
    public void executeActionsAndTerminate(final APISession session, final long activityInstanceID, final Map<String, FormFieldValue> fieldValues,
            final List<FormAction> actions, final Locale locale, final Map<String, Serializable> context) throws BPMEngineException, FileTooBigException,
            IOException, FormAlreadySubmittedException {
        try {
            final ProcessAPI processAPI = Engine.getProcessAPI(session);
            // Checked before any connector runs, so resubmitting an archived task runs no
            // connector and changes nothing.
            if (processAPI.getActivityInstance(activityInstanceID).isArchived()) {
                throw new FormAlreadySubmittedException("The form of the task " + activityInstanceID + " was already submitted");
            }
            for (final FormAction action : actions) {
                final Connector connector = action.getConnector();
                if (connector != null) {
                    // Passing true selects the connector call on the live activity instance rather
                    // than on the completed one.
                    putOutputs(context, executeActivityInstanceConnector(session, activityInstanceID, connector.getId(), connector.getVersion(),
                            connector.getInputParameters(), connector.getOutputOperations(), connector.isThrowingException(), fieldValues, true, locale, context));
                }
            }
            // Uses the same operations and context copy as when starting a process, but on the
            // existing task.
            processAPI.executeTask(activityInstanceID, expressionAdapter.getEngineOperations(actions),
                    formExpressionsAPI.generateGroovyContext(session, fieldValues, locale, new HashMap<String, Serializable>(context), true));
        } catch (final EngineException e) {
            throw new BPMEngineException(e.getMessage(), e);
        }
    }

    /**
     * Null outputs, which a logged connector failure returns, add nothing. An output with the same
     * name as an existing entry replaces it.
     */
    private void putOutputs(final Map<String, Serializable> context, final Map<String, Serializable> outputs) {
        if (outputs != null) {
            context.putAll(outputs);
        }
    }

    @Override
    public Map<String, Serializable> executeProcessDefinitionConnector(final APISession session, final long processDefinitionId, final String connectorId,
            final String connectorVersion, final Map<String, Expression> inputParameters, final List<FormAction> outputOperations,
            final boolean throwException, final Map<String, FormFieldValue> fieldValues, final Locale locale, final Map<String, Serializable> context) {
        try {
            final ConnectorExecutorDescription connector = describe(connectorId, connectorVersion, inputParameters, outputOperations);
            return engineClientFactory.createConnectorExecutorEngineClient(session).executeConnectorOnProcessDefinition(connector.getId(),
                    connector.getVersion(), connector.getEngineInputParameters(), connector.getInputValues(), connector.getOperations(),
                    getConnectorContext(session, fieldValues, locale, context), processDefinitionId);
        } catch (final Exception e) {
            // Any failure lands here, including failures in building the connector's context or
            // the engine client, not only the connector's own.
            return onConnectorFailure(connectorId, connectorVersion, throwException, e);
        }
    }

    @Override
    public Map<String, Serializable> executeProcessInstanceConnector(final APISession session, final long processInstanceId, final String connectorId,
            final String connectorVersion, final Map<String, Expression> inputParameters, final List<FormAction> outputOperations,
            final boolean throwException, final Map<String, FormFieldValue> fieldValues, final boolean isCurrentValue, final Locale locale,
            final Map<String, Serializable> context) {
        try {
            // The process instance is read from the engine before execution, and a failure there
            // goes through the same handling as a connector failure. The negated isCurrentValue is
            // passed as the executor's last argument.
            return new ProcessInstanceConnectorExecutor(engineClientFactory.createConnectorExecutorEngineClient(session)).execute(
                    describe(connectorId, connectorVersion, inputParameters, outputOperations), getConnectorContext(session, fieldValues, locale, context),
                    formExpressionsAPI.getProcessInstanceAccessor(session, processInstanceId), !isCurrentValue);
        } catch (final Exception e) {
            return onConnectorFailure(connectorId, connectorVersion, throwException, e);
        }
    }

    @Override
    public Map<String, Serializable> executeActivityInstanceConnector(final APISession session, final long activityInstanceId, final String connectorId,
            final String connectorVersion, final Map<String, Expression> inputParameters, final List<FormAction> outputOperations,
            final boolean throwException, final Map<String, FormFieldValue> fieldValues, final boolean isCurrentValue, final Locale locale,
            final Map<String, Serializable> context) {
        try {
            final ConnectorExecutorEngineClient engineClient = engineClientFactory.createConnectorExecutorEngineClient(session);
            final ConnectorExecutorDescription connector = describe(connectorId, connectorVersion, inputParameters, outputOperations);
            final Map<String, Serializable> connectorContext = getConnectorContext(session, fieldValues, locale, context);
            // isCurrentValue selects the live activity instance; false runs the connector against
            // the completed instance instead.
            if (isCurrentValue) {
                return engineClient.executeConnectorOnActivityInstance(connector.getId(), connector.getVersion(), connector.getEngineInputParameters(),
                        connector.getInputValues(), connector.getOperations(), connectorContext, activityInstanceId);
            }
            return engineClient.executeConnectorOnCompletedActivityInstance(connector.getId(), connector.getVersion(), connector.getEngineInputParameters(),
                    connector.getInputValues(), connector.getOperations(), connectorContext, activityInstanceId);
        } catch (final Exception e) {
            return onConnectorFailure(connectorId, connectorVersion, throwException, e);
        }
    }

    /**
     * @return the connector with the engine's expressions and operations; its inputs are evaluated with the connector's
     *         context alone
     */
    private ConnectorExecutorDescription describe(final String connectorId, final String connectorVersion, final Map<String, Expression> inputParameters,
            final List<FormAction> outputOperations) {
        // Each connector gets a fresh, empty input values map. Conversion follows
        // ExpressionAdapter, so actions that carry a connector are dropped from the output
        // operations.
        return new ConnectorExecutorDescription(connectorId, connectorVersion, expressionAdapter.getEngineExpressions(inputParameters),
                new HashMap<String, Map<String, Serializable>>(), expressionAdapter.getEngineOperations(outputOperations));
    }

    private Map<String, Serializable> getConnectorContext(final APISession session, final Map<String, FormFieldValue> fieldValues, final Locale locale,
            final Map<String, Serializable> context) throws Exception {
        // Copied so that the Groovy context's field entries stay out of the caller's map. A null
        // context is tolerated here and gives a context built from the fields alone.
        final Map<String, Serializable> connectorContext = new HashMap<String, Serializable>();
        if (context != null) {
            connectorContext.putAll(context);
        }
        // Passing false asks for documents to be kept; only the final engine calls pass true.
        return formExpressionsAPI.generateGroovyContext(session, fieldValues, locale, connectorContext, false);
    }

    /**
     * @return null, the failure logged, unless it is to be thrown on
     */
    private Map<String, Serializable> onConnectorFailure(final String connectorId, final String connectorVersion, final boolean throwException,
            final Exception e) {
        // For connector "mail" version "1.0", the message reads "The connector mail version 1.0
        // failed".
        final String message = "The connector " + connectorId + " version " + connectorVersion + " failed";
        if (throwException) {
            // Thrown from inside the callers' catch blocks, so it is not caught again. It reaches
            // the submit methods, which let it through unwrapped and stop before the engine call.
            throw new IllegalStateException(message, e);
        }
        LOGGER.log(Level.WARNING, message, e);
        // The caller gets null, so putOutputs adds nothing and the submission goes on.
        return null;
    }

}
