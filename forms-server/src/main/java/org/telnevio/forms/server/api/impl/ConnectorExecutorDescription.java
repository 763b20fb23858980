/*
 * Holds the inputs that describe one connector execution: an id, a version, engine input
 * parameters as expressions keyed by name, nested input values, and a list of operations. The
 * constructor sets all five fields once, and each getter returns its field. No copies or null
 * checks are made, so callers share the same map and list references that were passed in.
 */
package org.telnevio.forms.server.api.impl;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.telnevio.engine.expression.Expression;
import org.telnevio.engine.operation.Operation;

public class ConnectorExecutorDescription {

    private String id;
    private String version;
    private Map<String, Expression> engineInputParameters;
    /**
     * Outer map keyed by a name, each entry holding its own map from names to serializable values.
     */
    private Map<String, Map<String, Serializable>> inputValues;
    private List<Operation> operations;

    /**
     * Accepts any argument, including null, and stores it as is for the matching getter to return.
     */
    public ConnectorExecutorDescription(String id, String version, Map<String, Expression> engineInputParameters, Map<String, Map<String, Serializable>> inputValues,
            List<Operation> operations) {
        this.id = id;
        this.version = version;
        this.engineInputParameters = engineInputParameters;
        this.inputValues = inputValues;
        this.operations = operations;
    }

    public String getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public Map<String, Expression> getEngineInputParameters() {
        return engineInputParameters;
    }

    public Map<String, Map<String, Serializable>> getInputValues() {
        return inputValues;
    }

    public List<Operation> getOperations() {
        return operations;
    }

}
