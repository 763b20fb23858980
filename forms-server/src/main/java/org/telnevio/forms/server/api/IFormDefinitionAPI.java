package org.telnevio.forms.server.api;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;

import org.telnevio.forms.client.model.FormWidget;
import org.telnevio.forms.client.model.exception.SessionTimeoutException;
import org.telnevio.forms.server.accessor.IApplicationFormDefAccessor;
import org.telnevio.forms.server.exception.ApplicationFormDefinitionNotFoundException;
import org.telnevio.forms.server.exception.FormNotFoundException;
import org.telnevio.forms.server.exception.FormServiceProviderNotFoundException;
import org.telnevio.forms.server.exception.InvalidFormDefinitionException;
import org.telnevio.forms.server.exception.InvalidFormTemplateException;

/**
 * API for Form definition manipulation.
 */
public interface IFormDefinitionAPI {

    /**
     * @return the definition of a form
     * @throws ApplicationFormDefinitionNotFoundException
     *             when the application has no form with this id
     */
    IApplicationFormDefAccessor getApplicationFormDefinition(String formId, Map<String, Object> context) throws ApplicationFormDefinitionNotFoundException;

    /**
     * @return the widgets of all the pages of a form
     */
    List<FormWidget> getFormWidgets(String formId, Map<String, Object> context) throws InvalidFormDefinitionException,
            ApplicationFormDefinitionNotFoundException;

    /**
     * Put what is read from a form definition into the cache
     */
    void cacheForm(String formId, Map<String, Object> context) throws InvalidFormDefinitionException, FormNotFoundException,
            ApplicationFormDefinitionNotFoundException, FormServiceProviderNotFoundException, SessionTimeoutException, FileNotFoundException,
            InvalidFormTemplateException;

}
