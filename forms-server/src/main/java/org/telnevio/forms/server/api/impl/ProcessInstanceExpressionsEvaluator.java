/*
 * Evaluates expressions for a process instance through one of three engine client calls. The
 * choice depends on whether the evaluation happens at instantiation and whether the instance is
 * archived.
 */
package org.telnevio.forms.server.api.impl;

import java.io.Serializable;
import java.util.Map;

import org.telnevio.console.common.server.utils.BPMExpressionEvaluationException;
import org.telnevio.engine.expression.Expression;
import org.telnevio.forms.server.accessor.api.ExpressionEvaluatorEngineClient;
import org.telnevio.forms.server.accessor.api.utils.ProcessInstanceAccessor;
import org.telnevio.forms.server.exception.BPMEngineException;

/**
 * Evaluates expressions in the context of a process instance.
 */
public class ProcessInstanceExpressionsEvaluator {

    /**
     * Set once at construction, and every evaluation goes through it.
     */
    private final ExpressionEvaluatorEngineClient engineClient;

    public ProcessInstanceExpressionsEvaluator(final ExpressionEvaluatorEngineClient engineClient) {
        this.engineClient = engineClient;
    }

    public Map<String, Serializable> evaluate(final ProcessInstanceAccessor processInstance, final Map<Expression, Map<String, Serializable>> expressions,
            final boolean atProcessInstanciation) throws BPMEngineException, BPMExpressionEvaluationException {
        // The instantiation flag wins: when it is true, the archived state is not consulted. For
        // example, false with an archived instance uses the completed-instance call, and false
        // with a live instance uses the plain call.
        if (atProcessInstanciation) {
            return engineClient.evaluateExpressionsAtProcessInstanciation(processInstance.getId(), expressions);
        } else if (processInstance.isArchived()) {
            return engineClient.evaluateExpressionsOnCompletedProcessInstance(processInstance.getId(), expressions);
        } else {
            return engineClient.evaluateExpressionsOnProcessInstance(processInstance.getId(), expressions);
        }
    }

}
