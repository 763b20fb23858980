package org.telnevio.forms.client.model.exception;

/**
 * Thrown when a form that was already submitted is submitted again
 */
public class FormAlreadySubmittedException extends RPCException {

    private static final long serialVersionUID = 21627179361780L;

    public FormAlreadySubmittedException() {
        super();
    }

    public FormAlreadySubmittedException(final String message) {
        super(message);
    }

}
