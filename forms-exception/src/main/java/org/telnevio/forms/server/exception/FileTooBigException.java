package org.telnevio.forms.server.exception;

/**
 * Thrown when an uploaded file is bigger than allowed.
 */
public class FileTooBigException extends Exception {

    private static final long serialVersionUID = -6637415409183862216L;

    public FileTooBigException(String message) {
        super(message);
    }

}
