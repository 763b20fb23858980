package org.telnevio.forms.client.model.exception;

/**
 * Thrown when the call is made without a signed-in session
 */
public class SessionTimeoutException extends RPCException {

    private static final long serialVersionUID = 12153309904441L;

    public SessionTimeoutException() {
        super();
    }

    public SessionTimeoutException(final String message) {
        super(message);
    }

}
