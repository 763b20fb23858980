package org.telnevio.engine.operation;

import java.io.Serializable;

import org.telnevio.engine.expression.Expression;

/**
 * Stand-in for the BPM engine: an operation that sets a process variable to the value of an expression.
 */
public class Operation implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The one operator type the stand-in carries out
     */
    public static final String ASSIGNMENT = "ASSIGNMENT";

    private final String variableName;

    private final String type;

    private final Expression rightOperand;

    public Operation(final String variableName, final String type, final Expression rightOperand) {
        this.variableName = variableName;
        this.type = type;
        this.rightOperand = rightOperand;
    }

    public String getVariableName() {
        return variableName;
    }

    public String getType() {
        return type;
    }

    public Expression getRightOperand() {
        return rightOperand;
    }

}
