package org.telnevio.forms.server.util;

import java.util.Map;

import org.telnevio.engine.session.APISession;

/**
 * Reads the form context that the RPC servlet builds.
 */
public class FormContextUtil {

    /**
     * The context key of the engine session
     */
    public static final String API_SESSION = "apiSession";

    private final Map<String, Object> context;

    public FormContextUtil(final Map<String, Object> context) {
        this.context = context;
    }

    public APISession getSession() {
        return (APISession) context.get(API_SESSION);
    }

}
