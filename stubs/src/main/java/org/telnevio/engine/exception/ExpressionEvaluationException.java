package org.telnevio.engine.exception;

/**
 * Stand-in for the BPM engine: an expression that could not be evaluated.
 */
public class ExpressionEvaluationException extends EngineException {

    private static final long serialVersionUID = 1L;

    public ExpressionEvaluationException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
