package org.telnevio.forms.client.model.exception;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Exception sent back to the client when a call fails on the server side
 */
public class RPCException extends Exception implements IsSerializable {

    private static final long serialVersionUID = 6352701124092L;

    public RPCException() {
        super();
    }

    public RPCException(final String message) {
        super(message);
    }

}
