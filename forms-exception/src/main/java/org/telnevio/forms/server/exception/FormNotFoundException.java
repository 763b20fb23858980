package org.telnevio.forms.server.exception;

/**
 * Thrown when a form can't be found.
 */
public class FormNotFoundException extends Exception {

    private static final long serialVersionUID = 7046823302315547190L;

    public FormNotFoundException(String message) {
        super(message);
    }

}
