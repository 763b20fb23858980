package org.telnevio.forms.server.exception;

/**
 * Thrown when the submission of a form fails.
 */
public class FormSubmissionException extends Exception {

    private static final long serialVersionUID = 8823740174531960514L;

    public FormSubmissionException(String message) {
        super(message);
    }

    public FormSubmissionException(String message, Throwable cause) {
        super(message, cause);
    }

}
