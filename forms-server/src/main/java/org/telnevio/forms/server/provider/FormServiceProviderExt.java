package org.telnevio.forms.server.provider;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.telnevio.forms.client.model.Expression;
import org.telnevio.forms.client.model.FormAction;

/**
 * Forms service provider API extension
 * 
 */
public interface FormServiceProviderExt extends FormServiceProvider {

    /**
     * Method used to execute a process connector
     * 
     * @param connectorID
     *            connector ID
     * @param connectorVersion
     *            connector version
     * @param inputParameters
     *            map of the connector input parameter. Key is the parameter name, value is the {@link Expression} to execute.
     * @param outputOperations
     *            list of {@link FormAction} to perform to set output parameters into process variables
     * @param throwException
     *            if <code>true</code> then exception occurring during connector execution will be reported
     * @param context
     *            connector context
     * @return the output parameters of the connector in a map. Key is the parameter name, value is the output
     *         parameter value
     */
    public Map<String, Serializable> executeConnector(final String connectorID, final String connectorVersion,
            final Map<String, Expression> inputParameters, final List<FormAction> outputOperations, final boolean throwException,
            final Map<String, Object> context);

}
