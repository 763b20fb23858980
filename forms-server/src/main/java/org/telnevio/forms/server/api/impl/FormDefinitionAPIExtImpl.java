/*
 * Adds three per-form lookups to the base form-definition API: connectors, redirection URL and
 * redirection actions. Each lookup first asks the FormCacheUtilExt cache, keyed by form name,
 * locale and deployment date. On a miss it loads the application form definition, reads the value
 * and stores it back in the cache. Every lookup casts the inherited formCacheUtil to
 * FormCacheUtilExt and the loaded definition to IApplicationFormDefAccessorExt, so both objects
 * must be of those extended types. Each lookup also writes the form name under the key "form" into
 * the caller's context map, which must therefore be mutable. cacheForm runs the base caching and
 * then calls all three lookups to fill the cache.
 */
package org.telnevio.forms.server.api.impl;

import java.io.FileNotFoundException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.telnevio.forms.client.model.Connector;
import org.telnevio.forms.client.model.FormAction;
import org.telnevio.forms.client.model.FormType;
import org.telnevio.forms.client.model.RedirectionURL;
import org.telnevio.forms.client.model.exception.SessionTimeoutException;
import org.telnevio.forms.server.accessor.IApplicationFormDefAccessor;
import org.telnevio.forms.server.accessor.IApplicationFormDefAccessorExt;
import org.telnevio.forms.server.accessor.impl.util.FormCacheUtilExt;
import org.telnevio.forms.server.api.IFormDefinitionExtAPI;
import org.telnevio.forms.server.exception.ApplicationFormDefinitionNotFoundException;
import org.telnevio.forms.server.exception.FormNotFoundException;
import org.telnevio.forms.server.exception.FormServiceProviderNotFoundException;
import org.telnevio.forms.server.exception.InvalidFormDefinitionException;
import org.telnevio.forms.server.exception.InvalidFormTemplateException;
import org.w3c.dom.Document;

/**
 * Extension for the {@link IFormDefinitionAPI} interface.
 */
public class FormDefinitionAPIExtImpl extends FormDefinitionAPIImpl implements IFormDefinitionExtAPI {

    /**
     * Constructor
     *
     * @param tenantId
     *            the tenant ID
     * @param formCache
     *            the form definition document
     * @param formCacheUtil
     *            the form cache util
     * @param applicationDeploymentDate
     *            deployment date of the application
     * @param language
     *            the locale
     * @throws InvalidFormDefinitionException
     */
    public FormDefinitionAPIExtImpl(final long tenantId, final Document formCache, final FormCacheUtilExt formCacheUtil,
            final Date applicationDeploymentDate, final String language) throws InvalidFormDefinitionException {
        // The FormCacheUtilExt parameter type makes the later casts of formCacheUtil succeed for
        // instances built through this constructor.
        super(tenantId, formCache, formCacheUtil, applicationDeploymentDate, language);
    }

    @Override
    public List<Connector> getFormConnectors(final String formName, final Map<String, Object> context) throws InvalidFormDefinitionException, ApplicationFormDefinitionNotFoundException,
    FormServiceProviderNotFoundException, SessionTimeoutException {
        // Put into the context before the cache check, so the map is changed even when the cache
        // answers.
        context.put("form", formName);
        List<Connector> formConnectors = ((FormCacheUtilExt) formCacheUtil).getFormConnectors(formName, locale, applicationDeploymentDate);
        // Only null counts as a miss; a cached empty list is returned without touching the
        // definition.
        if (formConnectors == null) {
            final IApplicationFormDefAccessorExt applicationFormDefinition = (IApplicationFormDefAccessorExt) getApplicationFormDefinition(formName, context);
            formConnectors = applicationFormDefinition.getFormConnectors();
            ((FormCacheUtilExt) formCacheUtil).storeFormConnectors(formName, locale, applicationDeploymentDate, formConnectors);
        }
        return formConnectors;
    }

    @Override
    public RedirectionURL getFormRedirectionURL(final String formName, final Map<String, Object> context) throws ApplicationFormDefinitionNotFoundException, InvalidFormDefinitionException,
    FormServiceProviderNotFoundException, SessionTimeoutException {
        context.put("form", formName);
        RedirectionURL redirectionURL = ((FormCacheUtilExt) formCacheUtil).getFormRedirectURL(formName, locale, applicationDeploymentDate);
        // On a miss the definition is loaded, and edit mode is set before the URL is stored, so
        // cached URLs already carry it.
        if (redirectionURL == null) {
            final IApplicationFormDefAccessorExt applicationFormDefinition = (IApplicationFormDefAccessorExt) getApplicationFormDefinition(formName, context);
            redirectionURL = applicationFormDefinition.getRedirectionURL();
            // A null URL skips the edit-mode step but is still passed to the cache store below.
            if (redirectionURL != null) {
                final FormType formType = applicationFormDefinition.getFormType();
                // Entry forms get edit mode true; any other form type, or a null type, gets false.
                // For example, a definition of type entry yields setEditMode(true).
                if (FormType.entry == formType) {
                    redirectionURL.setEditMode(true);
                } else {
                    redirectionURL.setEditMode(false);
                }
            }
            ((FormCacheUtilExt) formCacheUtil).storeFormRedirectURL(formName, locale, applicationDeploymentDate, redirectionURL);
        }
        return redirectionURL;
    }

    @Override
    public List<FormAction> getFormRedirectionActions(final String formName, final Map<String, Object> context) throws InvalidFormDefinitionException, ApplicationFormDefinitionNotFoundException,
    FormServiceProviderNotFoundException, SessionTimeoutException {
        // Here the cache is read before the context is updated, unlike the other two lookups. This
        // makes no difference to the result, because the form name is put into the context before
        // the definition is loaded either way.
        List<FormAction> formActions = ((FormCacheUtilExt) formCacheUtil).getFormRedirectActions(formName, locale, applicationDeploymentDate);
        context.put("form", formName);
        if (formActions == null) {
            final IApplicationFormDefAccessorExt applicationFormDefinition = (IApplicationFormDefAccessorExt) getApplicationFormDefinition(formName, context);
            formActions = applicationFormDefinition.getRedirectionActions();
            ((FormCacheUtilExt) formCacheUtil).storeFormRedirectActions(formName, locale, applicationDeploymentDate, formActions);
        }
        return formActions;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void cacheForm(final IApplicationFormDefAccessor applicationFormDefinition, final String formName, final Map<String, Object> context) throws InvalidFormDefinitionException, FormNotFoundException,
    ApplicationFormDefinitionNotFoundException, FormServiceProviderNotFoundException, SessionTimeoutException, FileNotFoundException, InvalidFormTemplateException {
        // Base caching runs first, then the three extension lookups follow in order, each sharing
        // the same context map.
        super.cacheForm(applicationFormDefinition, formName, context);
        // The returned values are discarded; each call is made only so that a cache miss loads and
        // stores the value.
        getFormConnectors(formName, context);
        getFormRedirectionURL(formName, context);
        getFormRedirectionActions(formName, context);
    }

}
