package org.telnevio.engine.expression;

import java.io.Serializable;
import java.util.Objects;

/**
 * Stand-in for the BPM engine: an expression the engine evaluates. Its type is one of TYPE_CONSTANT, TYPE_INPUT
 * (a value of the context), TYPE_VARIABLE (process data) and TYPE_READ_ONLY_SCRIPT (a groovy script).
 */
public class Expression implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final String content;

    private final String expressionType;

    private final String returnType;

    private final String interpreter;

    public Expression(final String name, final String content, final String expressionType, final String returnType, final String interpreter) {
        this.name = name;
        this.content = content;
        this.expressionType = expressionType;
        this.returnType = returnType;
        this.interpreter = interpreter;
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }

    public String getExpressionType() {
        return expressionType;
    }

    public String getReturnType() {
        return returnType;
    }

    public String getInterpreter() {
        return interpreter;
    }

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof Expression)) {
            return false;
        }
        final Expression expression = (Expression) other;
        return Objects.equals(name, expression.name) && Objects.equals(content, expression.content)
                && Objects.equals(expressionType, expression.expressionType) && Objects.equals(returnType, expression.returnType)
                && Objects.equals(interpreter, expression.interpreter);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, content, expressionType, returnType, interpreter);
    }

}
