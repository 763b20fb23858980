/*
 * Describes one form action or connector output operation, with type telling which kind it is. The
 * constructor fills every field except connector, which stays null until setConnector runs.
 */
package org.telnevio.forms.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Action of a form (or output operation of a connector): an operation on a variable, or the execution of a connector
 */
public class FormAction implements IsSerializable {

    /**
     * Null only after the no-argument constructor; ActionType has ASSIGNMENT and
     * EXECUTE_CONNECTOR.
     */
    private ActionType type;

    private String variableName;

    private String variableType;

    private String operator;

    private String inputType;

    private Expression expression;

    /**
     * Not a constructor argument, so only setConnector sets it.
     */
    private Connector connector;

    public FormAction() {
    }

    public FormAction(final ActionType type, final String variableName, final String variableType, final String operator, final String inputType,
            final Expression expression) {
        this.type = type;
        this.variableName = variableName;
        this.variableType = variableType;
        this.operator = operator;
        this.inputType = inputType;
        this.expression = expression;
    }

    public ActionType getType() {
        return type;
    }

    public String getVariableName() {
        return variableName;
    }

    public Expression getExpression() {
        return expression;
    }

    public Connector getConnector() {
        return connector;
    }

    public void setConnector(final Connector connector) {
        this.connector = connector;
    }

}
