/*
 * Builds the engine clients for a session: each create method asks Engine for that session's
 * ProcessAPI and wraps it in a new client, so every call returns a fresh client.
 */
package org.telnevio.forms.server.accessor.api;

import org.telnevio.engine.api.Engine;
import org.telnevio.engine.session.APISession;

/**
 * Creates the clients that call the engine for a session.
 */
public class EngineClientFactoryExt {

    public ExpressionEvaluatorEngineClient createExpressionEvaluatorEngineClient(final APISession session) {
        return new ExpressionEvaluatorEngineClient(Engine.getProcessAPI(session));
    }

    public ConnectorExecutorEngineClient createConnectorExecutorEngineClient(final APISession session) {
        return new ConnectorExecutorEngineClient(Engine.getProcessAPI(session));
    }

}
