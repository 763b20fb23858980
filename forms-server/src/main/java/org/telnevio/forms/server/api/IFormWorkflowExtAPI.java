package org.telnevio.forms.server.api;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.telnevio.engine.session.APISession;
import org.telnevio.forms.client.model.Expression;
import org.telnevio.forms.client.model.FormAction;
import org.telnevio.forms.client.model.FormFieldValue;

/**
 * Extended API for Form workflow manipulation.
 */
public interface IFormWorkflowExtAPI extends IFormWorkflowAPI {

    /**
     * Execute a Process Definition Connector
     * 
     * @param session
     *        APISession
     * @param processDefinitionId
     *        process definition's Id
     * @param connectorDefinitionId
     *        Name of the Connector Definition
     * @param connectorDefinitionVersion
     *        Version of the Connector Definition
     * @param connectorInputParameters
     *        Connector Inputs (may contains expressions)
     * @param connectorFormActions
     *        form actions to performs
     * @param throwException
     *        if <code>true</code> then exception occurring during connector execution will be reported
     * @param currentFormFieldValues
     *        current values of the form fields
     * @param locale
     *        the locale to apply to date as a template
     * @param context
     *        Form Context (context of current http request)
     * @return the list of updated form fields values
     */
    Map<String, Serializable> executeProcessDefinitionConnector(APISession session, long processDefinitionId, String connectorDefinitionId,
            String connectorDefinitionVersion, Map<String, Expression> connectorInputParameters, List<FormAction> connectorFormActions,
            boolean throwException, Map<String, FormFieldValue> currentFormFieldValues, Locale locale, Map<String, Serializable> context);

    /**
     * Execute a Process Instance Connector
     * 
     * @param session
     *        APISession
     * @param processInstanceId
     *        Process Instance Id
     * @param connectorDefinitionId
     *        Name of the Connector Definition
     * @param connectorDefinitionVersion
     *        Version of the Connector Definition
     * @param connectorInputParameters
     *        Connector Inputs (may contains expressions)
     * @param connectorFormActions
     *        form actions to performs
     * @param throwException
     *        if <code>true</code> then exception occurring during connector execution will be reported
     * @param currentFormFieldValues
     *        current values of the form fields
     * @param isCurrentValue
     *        <code>false</code> to run the connector as at process instantiation
     * @param locale
     *        the locale to apply to date as a template
     * @param context
     *        Form Context (context of current http request)
     * @return the list of updated form fields values
     */
    Map<String, Serializable> executeProcessInstanceConnector(APISession session, long processInstanceId, String connectorDefinitionId,
            String connectorDefinitionVersion, Map<String, Expression> connectorInputParameters, List<FormAction> connectorFormActions,
            boolean throwException, Map<String, FormFieldValue> currentFormFieldValues, boolean isCurrentValue, Locale locale, Map<String, Serializable> context);

    /**
     * Execute a Activity Instance Connector
     * 
     * @param session
     *        APISession
     * @param activityInstanceId
     *        activity instance's Id
     * @param connectorDefinitionId
     *        Name of the Connector Definition
     * @param connectorDefinitionVersion
     *        Version of the Connector Definition
     * @param connectorInputParameters
     *        Connector Inputs (may contains expressions)
     * @param connectorFormActions
     *        form actions to performs
     * @param throwException
     *        if <code>true</code> then exception occurring during connector execution will be reported
     * @param currentFormFieldValues
     *        current values of the form fields
     * @param isCurrentValue
     *        <code>false</code> to run the connector on the completed activity
     * @param locale
     *        the locale to apply to date as a template
     * @param context
     *        Form Context (context of current http request)
     * @return the list of updated form fields values
     */
    Map<String, Serializable> executeActivityInstanceConnector(APISession session, long activityInstanceId, String connectorDefinitionId,
            String connectorDefinitionVersion, Map<String, Expression> connectorInputParameters, List<FormAction> connectorFormActions,
            boolean throwException, Map<String, FormFieldValue> currentFormFieldValues, boolean isCurrentValue, Locale locale, Map<String, Serializable> context);
}
