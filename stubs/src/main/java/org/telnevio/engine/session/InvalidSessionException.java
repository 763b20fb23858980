package org.telnevio.engine.session;

/**
 * Stand-in for the BPM engine: thrown when a call is made with a missing or closed session.
 */
public class InvalidSessionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidSessionException(final String message) {
        super(message);
    }

}
