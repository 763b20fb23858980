/*
 * Serves a form's widgets through a shared cache and reads them from the application's form
 * definition document only when the cache has none. Every lookup and store passes the form id
 * along with the locale and deployment date fixed at construction, so one instance works for a
 * single locale and deployment. cacheForm fills the cache ahead of time through a protected
 * overload that subclasses can widen.
 */
package org.telnevio.forms.server.api.impl;

import java.io.FileNotFoundException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.telnevio.forms.client.model.FormWidget;
import org.telnevio.forms.client.model.exception.SessionTimeoutException;
import org.telnevio.forms.server.accessor.IApplicationFormDefAccessor;
import org.telnevio.forms.server.accessor.impl.ApplicationFormDefAccessorImpl;
import org.telnevio.forms.server.accessor.impl.util.FormCacheUtil;
import org.telnevio.forms.server.api.IFormDefinitionAPI;
import org.telnevio.forms.server.exception.ApplicationFormDefinitionNotFoundException;
import org.telnevio.forms.server.exception.FormNotFoundException;
import org.telnevio.forms.server.exception.FormServiceProviderNotFoundException;
import org.telnevio.forms.server.exception.InvalidFormDefinitionException;
import org.telnevio.forms.server.exception.InvalidFormTemplateException;
import org.w3c.dom.Document;

/**
 * Implementation of {@link IFormDefinitionAPI} on the form definition document of an application.
 */
public class FormDefinitionAPIImpl implements IFormDefinitionAPI {

    protected final long tenantId;

    protected final Document formDefinitionDocument;

    /**
     * Supplied by the caller and possibly shared with other instances. This class only reads from
     * it and stores into it.
     */
    protected final FormCacheUtil formCacheUtil;

    protected final Date applicationDeploymentDate;

    protected final String locale;

    public FormDefinitionAPIImpl(final long tenantId, final Document formDefinitionDocument, final FormCacheUtil formCacheUtil,
            final Date applicationDeploymentDate, final String locale) {
        this.tenantId = tenantId;
        this.formDefinitionDocument = formDefinitionDocument;
        this.formCacheUtil = formCacheUtil;
        this.applicationDeploymentDate = applicationDeploymentDate;
        this.locale = locale;
    }

    @Override
    public IApplicationFormDefAccessor getApplicationFormDefinition(final String formId, final Map<String, Object> context)
            throws ApplicationFormDefinitionNotFoundException {
        // A new accessor on the document is built on every call, and nothing about it is cached
        // here.
        return new ApplicationFormDefAccessorImpl(formDefinitionDocument, formId);
    }

    @Override
    public List<FormWidget> getFormWidgets(final String formId, final Map<String, Object> context) throws InvalidFormDefinitionException,
            ApplicationFormDefinitionNotFoundException {
        List<FormWidget> widgets = formCacheUtil.getFormWidgets(formId, locale, applicationDeploymentDate);
        // Null marks a miss. An empty list found in the cache counts as a hit and is returned as
        // is.
        if (widgets == null) {
            widgets = getApplicationFormDefinition(formId, context).getFormWidgets();
            // Stored so that the next call with the same form id, locale and deployment date skips
            // the document.
            formCacheUtil.storeFormWidgets(formId, locale, applicationDeploymentDate, widgets);
        }
        return widgets;
    }

    @Override
    public void cacheForm(final String formId, final Map<String, Object> context) throws InvalidFormDefinitionException, FormNotFoundException,
            ApplicationFormDefinitionNotFoundException, FormServiceProviderNotFoundException, SessionTimeoutException, FileNotFoundException,
            InvalidFormTemplateException {
        // Resolves the accessor once and hands it to the overload, so everything cached in one
        // call comes from the same definition.
        cacheForm(getApplicationFormDefinition(formId, context), formId, context);
    }

    /**
     * Put what is read from a form definition into the cache: the widgets here
     */
    protected void cacheForm(final IApplicationFormDefAccessor applicationFormDefinition, final String formId, final Map<String, Object> context)
            throws InvalidFormDefinitionException, FormNotFoundException, ApplicationFormDefinitionNotFoundException, FormServiceProviderNotFoundException,
            SessionTimeoutException, FileNotFoundException, InvalidFormTemplateException {
        // Stores without checking the cache first, unlike getFormWidgets, so the widgets are read
        // from the document on every call.
        formCacheUtil.storeFormWidgets(formId, locale, applicationDeploymentDate, applicationFormDefinition.getFormWidgets());
    }

}
