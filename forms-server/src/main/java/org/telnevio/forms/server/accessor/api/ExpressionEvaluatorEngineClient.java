/*
 * Evaluates a batch of expressions through the engine's ProcessAPI for one kind of target. Each
 * public method picks the Scope that matches its target and passes the id and the expression map
 * to evaluate, which makes one evaluateExpressions call and returns the engine's map as is. Engine
 * failures are split in two: an evaluation failure becomes a BPMExpressionEvaluationException, any
 * other EngineException a BPMEngineException. The only state is the ProcessAPI, so one instance
 * can serve many calls.
 */
package org.telnevio.forms.server.accessor.api;

import java.io.Serializable;
import java.util.Map;

import org.telnevio.console.common.server.utils.BPMExpressionEvaluationException;
import org.telnevio.engine.api.ProcessAPI;
import org.telnevio.engine.api.ProcessAPI.Scope;
import org.telnevio.engine.exception.EngineException;
import org.telnevio.engine.exception.ExpressionEvaluationException;
import org.telnevio.engine.expression.Expression;
import org.telnevio.forms.server.exception.BPMEngineException;

/**
 * Evaluates expressions with the engine. Each expression comes with the context it is evaluated with; the values come
 * back by expression name.
 */
public class ExpressionEvaluatorEngineClient {

    /**
     * The engine API every evaluation goes through, set once at construction by
     * EngineClientFactoryExt from the caller's session.
     */
    private final ProcessAPI processAPI;

    public ExpressionEvaluatorEngineClient(final ProcessAPI processAPI) {
        this.processAPI = processAPI;
    }

    /**
     * The long is read as an activity instance id; the expression map, each expression keyed to
     * its own context values, goes to the engine unchanged.
     */
    public Map<String, Serializable> evaluateExpressionsOnActivityInstance(final long activityInstanceId,
            final Map<Expression, Map<String, Serializable>> expressions) throws BPMEngineException, BPMExpressionEvaluationException {
        return evaluate(Scope.ACTIVITY_INSTANCE, activityInstanceId, expressions);
    }

    /**
     * Same as evaluateExpressionsOnActivityInstance but with the COMPLETED_ACTIVITY_INSTANCE
     * scope.
     */
    public Map<String, Serializable> evaluateExpressionsOnCompletedActivityInstance(final long activityInstanceId,
            final Map<Expression, Map<String, Serializable>> expressions) throws BPMEngineException, BPMExpressionEvaluationException {
        return evaluate(Scope.COMPLETED_ACTIVITY_INSTANCE, activityInstanceId, expressions);
    }

    public Map<String, Serializable> evaluateExpressionsOnProcessDefinition(final long processDefinitionId,
            final Map<Expression, Map<String, Serializable>> expressions) throws BPMEngineException, BPMExpressionEvaluationException {
        return evaluate(Scope.PROCESS_DEFINITION, processDefinitionId, expressions);
    }

    /**
     * Takes a process instance id and sends it with the AT_PROCESS_INSTANTIATION scope instead of
     * PROCESS_INSTANCE; that scope is the only difference from
     * evaluateExpressionsOnProcessInstance.
     */
    public Map<String, Serializable> evaluateExpressionsAtProcessInstanciation(final long processInstanceId,
            final Map<Expression, Map<String, Serializable>> expressions) throws BPMEngineException, BPMExpressionEvaluationException {
        return evaluate(Scope.AT_PROCESS_INSTANTIATION, processInstanceId, expressions);
    }

    public Map<String, Serializable> evaluateExpressionsOnProcessInstance(final long processInstanceId,
            final Map<Expression, Map<String, Serializable>> expressions) throws BPMEngineException, BPMExpressionEvaluationException {
        return evaluate(Scope.PROCESS_INSTANCE, processInstanceId, expressions);
    }

    public Map<String, Serializable> evaluateExpressionsOnCompletedProcessInstance(final long processInstanceId,
            final Map<Expression, Map<String, Serializable>> expressions) throws BPMEngineException, BPMExpressionEvaluationException {
        return evaluate(Scope.COMPLETED_PROCESS_INSTANCE, processInstanceId, expressions);
    }

    /**
     * Shared by all six public methods, so the translation of engine exceptions is the same for
     * every scope.
     */
    private Map<String, Serializable> evaluate(final Scope scope, final long id, final Map<Expression, Map<String, Serializable>> expressions)
            throws BPMEngineException, BPMExpressionEvaluationException {
        try {
            return processAPI.evaluateExpressions(scope, id, expressions);
        } catch (final ExpressionEvaluationException e) {
            throw new BPMExpressionEvaluationException(e.getMessage(), e);
        } catch (final EngineException e) {
            // Keeps the engine's message and cause; a RuntimeException passes through unwrapped.
            throw new BPMEngineException(e.getMessage(), e);
        }
    }

}
