package org.telnevio.forms.server.exception;

/**
 * Thrown when no forms service provider can be found.
 */
public class FormServiceProviderNotFoundException extends Exception {

    private static final long serialVersionUID = -1820566128736548213L;

    public FormServiceProviderNotFoundException(String message) {
        super(message);
    }

}
