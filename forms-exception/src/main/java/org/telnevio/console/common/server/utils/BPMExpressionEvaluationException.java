package org.telnevio.console.common.server.utils;

/**
 * Thrown when the BPM engine fails to evaluate an expression.
 */
public class BPMExpressionEvaluationException extends Exception {

    private static final long serialVersionUID = -2264717962312894906L;

    public BPMExpressionEvaluationException(String message, Throwable cause) {
        super(message, cause);
    }

}
