package org.telnevio.engine.exception;

/**
 * Stand-in for the BPM engine: a call that the engine could not carry out.
 */
public class EngineException extends Exception {

    private static final long serialVersionUID = 1L;

    public EngineException(final String message) {
        super(message);
    }

    public EngineException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
