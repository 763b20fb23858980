/*
 * Extends the base forms service provider with connector execution and recursive value conversion.
 * executeConnector reads the locale, transient data, field values and URL parameters from the
 * shared context map, converts the field values, then passes everything to the workflow API for a
 * process definition, process instance or task, chosen by which URL key is present. Logging goes
 * through a lazily created FormLoggerExt, and process class loaders come from FormsResourcesUtils.
 */
package org.telnevio.forms.server.provider.impl;

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.telnevio.console.common.server.utils.FormsResourcesUtils;
import org.telnevio.engine.session.APISession;
import org.telnevio.forms.client.model.Expression;
import org.telnevio.forms.client.model.FormAction;
import org.telnevio.forms.client.model.FormFieldValue;
import org.telnevio.forms.client.model.MultipleFormFieldValue;
import org.telnevio.forms.client.model.exception.FormAlreadySubmittedException;
import org.telnevio.forms.client.model.exception.SessionTimeoutException;
import org.telnevio.forms.server.api.FormAPIFactory;
import org.telnevio.forms.server.api.IFormWorkflowExtAPI;
import org.telnevio.forms.server.exception.FileTooBigException;
import org.telnevio.forms.server.exception.FormNotFoundException;
import org.telnevio.forms.server.exception.FormSubmissionException;
import org.telnevio.forms.server.provider.FormServiceProviderExt;
import org.telnevio.forms.server.provider.util.FormLoggerExt;
import org.telnevio.forms.server.util.FormContextUtil;
import org.telnevio.forms.server.util.IFormLogger;

/**
 * Forms service provider API extension implementation
 * 
 */
public class FormServiceProviderExtImpl extends FormServiceProviderImpl implements FormServiceProviderExt {

    static {
        // DATE_FORMAT, used for the start and end timestamps in executeConnector, is set here only
        // when this class's logger accepts WARNING messages; the pattern gives hours, minutes,
        // seconds and milliseconds.
        if (Logger.getLogger(FormServiceProviderExtImpl.class.getName()).isLoggable(Level.WARNING)) {
            DATE_FORMAT = new SimpleDateFormat("HH:mm:ss:SSS");
        }
    }

    @Override
    protected IFormLogger getLogger() {
        // Created on the first call and reused afterwards, so later log calls in this class go
        // through the same FormLoggerExt, whose field rendering expands multiple values.
        if (LOGGER == null) {
            LOGGER = new FormLoggerExt(FormServiceProviderExtImpl.class.getName());
        }
        return LOGGER;
    }

    @Override
    public Map<String, Object> executeActions(final List<FormAction> actions, final Map<String, Object> context) throws FileTooBigException,
            FormNotFoundException, FormAlreadySubmittedException, FormSubmissionException, SessionTimeoutException, IOException {
        return super.executeActions(actions, context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Serializable> executeConnector(final String connectorID, final String connectorVersion, final Map<String, Expression> inputParameters,
            final List<FormAction> outputOperations, final boolean throwException, final Map<String, Object> context) {
        final FormContextUtil formContextUtil = new FormContextUtil(context);
        if (getLogger().isLoggable(Level.INFO)) {
            // SimpleDateFormat keeps mutable state while formatting, so each call formats with its
            // own clone of the shared pattern.
            final String time = ((SimpleDateFormat) DATE_FORMAT.clone()).format(new Date());
            getLogger().log(Level.INFO, "### " + time + " - executeConnector - start", context);
        }
        // Stays null when the URL context holds none of the process, instance or task keys, or
        // when execution fails; that null is what the caller receives.
        Map<String, Serializable> connectorOutput = null;
        try {
            boolean isCurrentValue = false;
            // A missing flag means false; only the instance and task calls take it.
            if (context.get("isCurrentValue") != null) {
                isCurrentValue = (Boolean) context.get("isCurrentValue");
            }
            final Locale locale = (Locale) context.get("locale");

            final Map<String, Serializable> transientDataContext = (Map<String, Serializable>) context.get("transientDataContext");

            // Submitted field values are converted, with nested and multiple values handled by
            // convertValueType below, before being passed on as dependency values.
            final Map<String, FormFieldValue> dependenciesValues = convertFormFieldValues((Map<String, Serializable>) context.get("fieldValues"), true, context);

            final Map<String, Object> urlContext = (Map<String, Object>) context.get("urlContext");
            final IFormWorkflowExtAPI workflowAPI = (IFormWorkflowExtAPI) FormAPIFactory.getFormWorkflowAPI();
            final APISession session = formContextUtil.getSession();
            // The keys are checked in the order process, instance, task, and only the first one
            // present is used; for example {instance=5, task=9} runs the connector on process
            // instance 5.
            if (urlContext.get("process") != null) {
                // The ID is parsed from the value's string form, so a String "12" and a Long 12
                // both give 12; a non-numeric value throws NumberFormatException, which the catch
                // below handles.
                final long processDefinitionID = Long.valueOf(urlContext.get("process").toString());
                connectorOutput = workflowAPI.executeProcessDefinitionConnector(session, processDefinitionID, connectorID, connectorVersion, inputParameters,
                        outputOperations, throwException, dependenciesValues, locale, transientDataContext);
            } else if (urlContext.get("instance") != null) {
                final long processInstanceID = Long.valueOf(urlContext.get("instance").toString());
                connectorOutput = workflowAPI.executeProcessInstanceConnector(session, processInstanceID, connectorID, connectorVersion, inputParameters,
                        outputOperations, throwException, dependenciesValues, isCurrentValue, locale, transientDataContext);
            } else if (urlContext.get("task") != null) {
                final long activityInstanceID = Long.valueOf(urlContext.get("task").toString());
                connectorOutput = workflowAPI.executeActivityInstanceConnector(session, activityInstanceID, connectorID, connectorVersion, inputParameters,
                        outputOperations, throwException, dependenciesValues, isCurrentValue, locale, transientDataContext);
            }
            if (getLogger().isLoggable(Level.INFO)) {
                final String time = ((SimpleDateFormat) DATE_FORMAT.clone()).format(new Date());
                Logger.getLogger(FormServiceProviderExtImpl.class.getName()).log(Level.INFO, "### " + time + " - executeConnector - end");
            }
        } catch (final Exception e) {
            final String message = "Error while executing the connector " + connectorID + " version " + connectorVersion;
            logSevereWithContext(message, e, context);
            // LOGGER is already set here because getLogger() ran before the try block.
            LOGGER.log(Level.SEVERE, message, e, context);
        }
        return connectorOutput;
    }

    @Override
    protected FormFieldValue convertValueType(final FormFieldValue formFieldValue, final boolean throwException, final Map<String, Object> context) {
        // Each element of a multiple value goes through this method recursively, and the original
        // container is returned, not a new object.
        if (formFieldValue instanceof MultipleFormFieldValue) {
            for (final FormFieldValue fieldValue : ((MultipleFormFieldValue) formFieldValue).getMultipleFieldValues()) {
                convertValueType(fieldValue, throwException, context);
            }
            return formFieldValue;
        }
        // A field with child widgets has its child map converted instead, again returning the same
        // object; only leaf values reach the parent conversion.
        if (formFieldValue.hasChildWidgets()) {
            convertFormFieldValues(formFieldValue.getChildFormFieldValues(), throwException, context);
            return formFieldValue;
        } else {
            return super.convertValueType(formFieldValue, throwException, context);
        }
    }

    @Override
    protected ClassLoader getProcessClassloader(final long processDefinitionID, final APISession session) {
        // The class loader comes from FormsResourcesUtils for the given session and process
        // definition, not from the parent implementation.
        return new FormsResourcesUtils().getProcessClassLoader(session, processDefinitionID);
    }

}
