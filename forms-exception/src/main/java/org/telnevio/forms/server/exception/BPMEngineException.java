/*
 * Declares a checked exception, which callers must catch or declare; each constructor hands its
 * optional message and cause straight to Exception.
 */
package org.telnevio.forms.server.exception;

public class BPMEngineException extends Exception {

    /**
     * A fixed serialization id keeps serialized instances readable after recompiling this class.
     */
    private static final long serialVersionUID = -4812682510242412305L;

    public BPMEngineException() {
        super();
    }

    public BPMEngineException(String message, Throwable cause) {
        super(message, cause);
    }

    public BPMEngineException(String message) {
        super(message);
    }

    public BPMEngineException(Throwable cause) {
        super(cause);
    }

}
