package org.telnevio.forms.server.api;

import java.util.List;
import java.util.Map;

import org.telnevio.forms.client.model.Connector;
import org.telnevio.forms.client.model.FormAction;
import org.telnevio.forms.client.model.RedirectionURL;
import org.telnevio.forms.client.model.exception.SessionTimeoutException;
import org.telnevio.forms.server.exception.ApplicationFormDefinitionNotFoundException;
import org.telnevio.forms.server.exception.FormServiceProviderNotFoundException;
import org.telnevio.forms.server.exception.InvalidFormDefinitionException;

/**
 * Extended API for Form definition manipulation.
 */
public interface IFormDefinitionExtAPI extends IFormDefinitionAPI {

    /**
     * Retrieve the definition of connectors used in a form definition
     * 
     * @param formId id of the form
     * @param context form context
     * @return list of form connector definitions
     * @throws InvalidFormDefinitionException invalid form definition
     * @throws ApplicationFormDefinitionNotFoundException definition not found
     * @throws FormServiceProviderNotFoundException provider not found
     */
    List<Connector> getFormConnectors(String formId, Map<String, Object> context) throws InvalidFormDefinitionException,
            ApplicationFormDefinitionNotFoundException, FormServiceProviderNotFoundException, SessionTimeoutException;

    /**
     * Retrieve the redirection URL of the form
     * 
     * @param formId id of the form
     * @param context form context
     * @return RedirectionURL
     * @throws ApplicationFormDefinitionNotFoundException definition not found
     * @throws FormServiceProviderNotFoundException provider not found
     * @throws InvalidFormDefinitionException invalid form definition
     */
    RedirectionURL getFormRedirectionURL(String formId, Map<String, Object> context) throws ApplicationFormDefinitionNotFoundException,
            FormServiceProviderNotFoundException, InvalidFormDefinitionException, SessionTimeoutException;

    /**
     * Retrieve the redirection actions of the form
     * 
     * @param formId id of the form
     * @param context form context
     * @return list of redirection form actions
     * @throws InvalidFormDefinitionException invalid form definition
     * @throws ApplicationFormDefinitionNotFoundException definition not found
     * @throws FormServiceProviderNotFoundException provider not found
     */
    List<FormAction> getFormRedirectionActions(String formId, Map<String, Object> context) throws InvalidFormDefinitionException,
            ApplicationFormDefinitionNotFoundException, FormServiceProviderNotFoundException, SessionTimeoutException;
}
