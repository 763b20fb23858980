/*
 * Carries one expression from the form definition to whatever evaluates it. The class only stores
 * the five strings its constructor gets and never checks them. In FormsServletExt an expression
 * goes to the provider's resolveExpression, and the code that calls it handles a null result.
 */
package org.telnevio.forms.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Expression of a form definition, evaluated by the engine
 */
public class Expression implements IsSerializable {

    private String name;

    private String content;

    private String expressionType;

    private String returnType;

    private String interpreter;

    /**
     * GWT RPC needs this no-argument constructor; it leaves every field null.
     */
    public Expression() {
    }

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

}
