package org.telnevio.forms.server.exception;

/**
 * Thrown when a form template is invalid.
 */
public class InvalidFormTemplateException extends Exception {

    private static final long serialVersionUID = 2958406102649283077L;

    public InvalidFormTemplateException(String message) {
        super(message);
    }

}
