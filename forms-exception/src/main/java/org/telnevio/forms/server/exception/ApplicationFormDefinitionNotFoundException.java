package org.telnevio.forms.server.exception;

/**
 * Thrown when the form definition of an application holds no form with the requested id.
 */
public class ApplicationFormDefinitionNotFoundException extends Exception {

    private static final long serialVersionUID = 5218331846098421447L;

    public ApplicationFormDefinitionNotFoundException(String message) {
        super(message);
    }

}
