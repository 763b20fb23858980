package org.telnevio.forms.server.exception;

/**
 * Thrown when a form definition is invalid or can't be read.
 */
public class InvalidFormDefinitionException extends Exception {

    private static final long serialVersionUID = 3187665249102816321L;

    public InvalidFormDefinitionException(String message) {
        super(message);
    }

    public InvalidFormDefinitionException(String message, Throwable cause) {
        super(message, cause);
    }

}
