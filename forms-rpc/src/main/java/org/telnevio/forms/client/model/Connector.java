/*
 * Holds one connector call from a form definition: the id and version that select it, input
 * expressions keyed by parameter name, and the actions applied to its outputs.
 * FormsServletExt.executeConnectors passes each of these, with the context, to the provider's
 * executeConnector.
 */
package org.telnevio.forms.client.model;

import java.util.List;
import java.util.Map;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Connector of a form definition, with its input parameters and output operations
 */
public class Connector implements IsSerializable {

    private String id;

    private String name;

    private String version;

    /**
     * Handed unchanged to the provider's executeConnector, which decides what it means on failure.
     */
    private boolean throwingException;

    /**
     * Null until setInputParameters runs; the map is stored as given.
     */
    private Map<String, Expression> inputParameters;

    /**
     * Also null until set; holds FormAction objects.
     */
    private List<FormAction> outputOperations;

    public Connector() {
    }

    public Connector(final String id, final String name, final String version, final boolean throwingException) {
        this.id = id;
        this.name = name;
        this.version = version;
        this.throwingException = throwingException;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public boolean isThrowingException() {
        return throwingException;
    }

    public Map<String, Expression> getInputParameters() {
        return inputParameters;
    }

    public void setInputParameters(final Map<String, Expression> inputParameters) {
        this.inputParameters = inputParameters;
    }

    public List<FormAction> getOutputOperations() {
        return outputOperations;
    }

    public void setOutputOperations(final List<FormAction> outputOperations) {
        this.outputOperations = outputOperations;
    }

}
