/*
 * Converts forms-model expressions and actions into new engine expressions and operations field by
 * field, with no lookup or evaluation.
 */
package org.telnevio.forms.server.api.impl.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.telnevio.engine.expression.Expression;
import org.telnevio.engine.operation.Operation;
import org.telnevio.forms.client.model.FormAction;

/**
 * Turns the expressions and actions of the forms model into the engine's expressions and operations.
 */
public class ExpressionAdapter {

    public Expression getEngineExpression(final org.telnevio.forms.client.model.Expression expression) {
        // The expression must be non-null, because its getters are called directly.
        return new Expression(expression.getName(), expression.getContent(), expression.getExpressionType(), expression.getReturnType(),
                expression.getInterpreter());
    }

    public Map<String, Expression> getEngineExpressions(final Map<String, org.telnevio.forms.client.model.Expression> expressions) {
        final Map<String, Expression> engineExpressions = new HashMap<String, Expression>();
        // Keys are kept as they are, and an empty map gives an empty map.
        for (final Entry<String, org.telnevio.forms.client.model.Expression> expression : expressions.entrySet()) {
            engineExpressions.put(expression.getKey(), getEngineExpression(expression.getValue()));
        }
        return engineExpressions;
    }

    /**
     * @return the operations of the actions, the execution of connectors left out
     */
    public List<Operation> getEngineOperations(final List<FormAction> actions) {
        final List<Operation> operations = new ArrayList<Operation>();
        for (final FormAction action : actions) {
            // Actions with a connector are skipped here because FormWorkflowAPIImpl runs them
            // itself before calling the engine. The other actions keep their order.
            if (action.getConnector() == null) {
                // The name() string of the action type's enum constant becomes the operation's
                // type string.
                operations.add(new Operation(action.getVariableName(), action.getType().name(), getEngineExpression(action.getExpression())));
            }
        }
        return operations;
    }

}
