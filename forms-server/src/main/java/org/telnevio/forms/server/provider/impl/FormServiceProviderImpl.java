/*
 * Answers the forms server for one form context by calling the BPM engine. It finds the process
 * definition behind the URL context to give the form definition document and the deployment date.
 * It evaluates expressions at process, process instance or task level, and submits forms by
 * starting an instance or executing a task. Every entry point first takes the engine session from
 * the context and throws SessionTimeoutException when there is none. Field values arriving as text
 * are converted to their declared types with the process class loader, which subclasses supply
 * through getProcessClassloader.
 */
package org.telnevio.forms.server.provider.impl;

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;

import org.telnevio.console.common.server.utils.BPMExpressionEvaluationException;
import org.telnevio.engine.api.Engine;
import org.telnevio.engine.api.ProcessAPI;
import org.telnevio.engine.api.ProcessDefinition;
import org.telnevio.engine.exception.EngineException;
import org.telnevio.engine.session.APISession;
import org.telnevio.forms.client.model.Expression;
import org.telnevio.forms.client.model.FormAction;
import org.telnevio.forms.client.model.FormFieldValue;
import org.telnevio.forms.client.model.exception.FormAlreadySubmittedException;
import org.telnevio.forms.client.model.exception.SessionTimeoutException;
import org.telnevio.forms.server.api.FormAPIFactory;
import org.telnevio.forms.server.api.IFormWorkflowAPI;
import org.telnevio.forms.server.api.impl.FormExpressionsAPIImpl;
import org.telnevio.forms.server.exception.BPMEngineException;
import org.telnevio.forms.server.exception.FileTooBigException;
import org.telnevio.forms.server.exception.FormNotFoundException;
import org.telnevio.forms.server.exception.FormSubmissionException;
import org.telnevio.forms.server.provider.FormServiceProvider;
import org.telnevio.forms.server.util.FormContextUtil;
import org.telnevio.forms.server.util.FormLogger;
import org.telnevio.forms.server.util.IFormLogger;
import org.w3c.dom.Document;

/**
 * Forms service provider of the processes deployed in the BPM engine. The context holds the engine session
 * ("apiSession"), the URL context ("urlContext", with the "process", "instance" or "task" id), the locale ("locale"),
 * the fields' values ("fieldValues"), the transient data ("transientDataContext") and whether the current values are
 * asked for ("isCurrentValue").
 */
public abstract class FormServiceProviderImpl implements FormServiceProvider {

    protected static IFormLogger LOGGER;

    protected static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");

    /**
     * The logger is created lazily on first use and then shared through the static field by all
     * instances.
     */
    protected IFormLogger getLogger() {
        if (LOGGER == null) {
            LOGGER = new FormLogger(FormServiceProviderImpl.class.getName());
        }
        return LOGGER;
    }

    protected void logSevereWithContext(final String message, final Exception e, final Map<String, Object> context) {
        // The level is checked first, so the message with the URL context is only built when it
        // will be written. The context is passed on so the logger can add the submitted fields.
        if (getLogger().isLoggable(Level.SEVERE)) {
            getLogger().log(Level.SEVERE, message + " - url context: " + context.get("urlContext"), e, context);
        }
    }

    /**
     * @return the class loader of the process, its dependencies included
     */
    protected abstract ClassLoader getProcessClassloader(long processDefinitionID, APISession session);

    @Override
    public Document getFormDefinitionDocument(final Map<String, Object> context) throws BPMEngineException, SessionTimeoutException {
        try {
            return getProcessDefinition(context).getFormsDefinition();
        } catch (final EngineException e) {
            throw new BPMEngineException(e.getMessage(), e);
        }
    }

    @Override
    public Date getDeploymentDate(final Map<String, Object> context) throws BPMEngineException, SessionTimeoutException {
        return getProcessDefinition(context).getDeploymentDate();
    }

    private ProcessDefinition getProcessDefinition(final Map<String, Object> context) throws BPMEngineException, SessionTimeoutException {
        final APISession session = getSession(context);
        try {
            // Resolving the id may itself ask the engine for the task and its instance, so one
            // call can make up to three engine reads.
            return Engine.getProcessAPI(session).getProcessDefinition(getProcessDefinitionID(session, getUrlContext(context)));
        } catch (final EngineException e) {
            throw new BPMEngineException(e.getMessage(), e);
        }
    }

    private long getProcessDefinitionID(final APISession session, final Map<String, Object> urlContext) throws EngineException {
        final ProcessAPI processAPI = Engine.getProcessAPI(session);
        // The ids are tried in the order process, instance, task: a URL context naming a process
        // is read as a process even when it also names a task.
        if (urlContext.get("process") != null) {
            return Long.parseLong(urlContext.get("process").toString());
        }
        long processInstanceID;
        if (urlContext.get("instance") != null) {
            processInstanceID = Long.parseLong(urlContext.get("instance").toString());
        } else {
            // Example: task "42" leads to activity instance 42, then to its process instance, then
            // to that instance's process definition id. A missing task becomes "null" through
            // String.valueOf, and parseLong then throws NumberFormatException.
            processInstanceID = processAPI.getActivityInstance(Long.parseLong(String.valueOf(urlContext.get("task")))).getProcessInstanceId();
        }
        return processAPI.getProcessInstance(processInstanceID).getProcessDefinitionId();
    }

    @Override
    public Serializable resolveExpression(final Expression expression, final Map<String, Object> context) throws BPMEngineException,
            BPMExpressionEvaluationException, FileTooBigException, IOException, SessionTimeoutException {
        final APISession session = getSession(context);
        final Map<String, Object> urlContext = getUrlContext(context);
        // throwException is true, so a text that does not fit its value type ends the evaluation
        // with IllegalArgumentException.
        final Map<String, FormFieldValue> fieldValues = convertFormFieldValues((Map<String, ?>) context.get("fieldValues"), true, context);
        final Locale locale = (Locale) context.get("locale");
        // Anything but Boolean.FALSE, a missing entry or the string "false" included, asks for
        // current values. The process-level evaluation takes no such flag.
        final boolean isCurrentValue = !Boolean.FALSE.equals(context.get("isCurrentValue"));
        final Map<String, Serializable> transientDataContext = getTransientDataContext(context);
        final FormExpressionsAPIImpl formExpressionsAPI = FormAPIFactory.getFormExpressionsAPI();
        // This uses the same process, instance, task order as getProcessDefinitionID, so the
        // evaluation level matches the definition the other methods read.
        if (urlContext.get("process") != null) {
            return formExpressionsAPI.evaluateProcessExpression(session, Long.parseLong(urlContext.get("process").toString()), expression, fieldValues,
                    locale, transientDataContext);
        } else if (urlContext.get("instance") != null) {
            return formExpressionsAPI.evaluateInstanceExpression(session, Long.parseLong(urlContext.get("instance").toString()), expression, fieldValues,
                    locale, isCurrentValue, transientDataContext);
        }
        return formExpressionsAPI.evaluateActivityExpression(session, Long.parseLong(String.valueOf(urlContext.get("task"))), expression, fieldValues,
                locale, isCurrentValue, transientDataContext);
    }

    @Override
    public Map<String, Object> executeActions(final List<FormAction> actions, final Map<String, Object> context) throws FileTooBigException,
            FormNotFoundException, FormAlreadySubmittedException, FormSubmissionException, SessionTimeoutException, IOException {
        final APISession session = getSession(context);
        final Map<String, Object> urlContext = getUrlContext(context);
        final Map<String, FormFieldValue> fieldValues = convertFormFieldValues((Map<String, ?>) context.get("fieldValues"), true, context);
        final Locale locale = (Locale) context.get("locale");
        final IFormWorkflowAPI workflowAPI = FormAPIFactory.getFormWorkflowAPI();
        final Map<String, Object> submitted = new HashMap<String, Object>();
        try {
            if (urlContext.get("process") != null) {
                final long processInstanceID = workflowAPI.executeActionsAndStartInstance(session, Long.parseLong(urlContext.get("process").toString()),
                        fieldValues, actions, locale, getTransientDataContext(context));
                submitted.put("instance", processInstanceID);
                // "task" is added only when the engine reports a task id for the new instance.
                final Long taskID = Engine.getProcessAPI(session).getProcessInstance(processInstanceID).getTaskId();
                if (taskID != null) {
                    submitted.put("task", taskID);
                }
            } else if (urlContext.get("task") != null) {
                final long activityInstanceID = Long.parseLong(urlContext.get("task").toString());
                workflowAPI.executeActionsAndTerminate(session, activityInstanceID, fieldValues, actions, locale, getTransientDataContext(context));
                submitted.put("task", activityInstanceID);
            } else {
                // A context naming only an instance ends here. This FormSubmissionException is not
                // in the catch below, so it leaves unlogged and without a cause.
                throw new FormSubmissionException("Only the form of a process or of a task can be submitted");
            }
        } catch (final BPMEngineException | EngineException e) {
            logSevereWithContext("The form could not be submitted", e, context);
            throw new FormSubmissionException("The form could not be submitted", e);
        }
        return submitted;
    }

    private APISession getSession(final Map<String, Object> context) throws SessionTimeoutException {
        final APISession session = new FormContextUtil(context).getSession();
        // A missing apiSession entry and a null one are both treated as a timed-out session.
        if (session == null) {
            throw new SessionTimeoutException("No engine session in the form context");
        }
        return session;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> getUrlContext(final Map<String, Object> context) {
        return (Map<String, Object>) context.get("urlContext");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Serializable> getTransientDataContext(final Map<String, Object> context) {
        Map<String, Serializable> transientDataContext = (Map<String, Serializable>) context.get("transientDataContext");
        // The new map is stored back in the context, so values written into it by the expression
        // or workflow calls stay visible to later calls that share the context.
        if (transientDataContext == null) {
            transientDataContext = new HashMap<String, Serializable>();
            context.put("transientDataContext", transientDataContext);
        }
        return transientDataContext;
    }

    /**
     * Convert the values of the fields to their value types, in place
     * 
     * @return the fields' values by field id
     */
    protected Map<String, FormFieldValue> convertFormFieldValues(final Map<String, ?> fieldValues, final boolean throwException,
            final Map<String, Object> context) {
        final Map<String, FormFieldValue> convertedFieldValues = new HashMap<String, FormFieldValue>();
        // A missing fieldValues entry gives an empty map rather than null. Each value must be a
        // FormFieldValue, or the cast throws ClassCastException.
        if (fieldValues != null) {
            for (final Entry<String, ?> fieldValue : fieldValues.entrySet()) {
                convertedFieldValues.put(fieldValue.getKey(), convertValueType((FormFieldValue) fieldValue.getValue(), throwException, context));
            }
        }
        return convertedFieldValues;
    }

    /**
     * Convert a text value to the value type of the field, with the process class loader: the type's valueOf(String)
     * gives the value
     * 
     * @throws IllegalArgumentException
     *             when the value can't be converted and throwException is true; else the failure is logged
     */
    protected FormFieldValue convertValueType(final FormFieldValue formFieldValue, final boolean throwException, final Map<String, Object> context) {
        final String valueType = formFieldValue.getValueType();
        // Only non-empty text is converted. Values already typed, String-typed fields, documents
        // and empty strings are returned as they are.
        if (formFieldValue.getValue() instanceof String && valueType != null && !String.class.getName().equals(valueType) && !formFieldValue.isDocument()
                && ((String) formFieldValue.getValue()).length() > 0) {
            try {
                final APISession session = getSession(context);
                // The session and process definition id, and so the engine reads, are resolved
                // again for each converted field. Loading through the process class loader lets
                // classes that come with the process be found.
                final Class<?> type = Class.forName(valueType, true, getProcessClassloader(getProcessDefinitionID(session, getUrlContext(context)), session));
                // Example: value type java.lang.Integer and text "12" call Integer.valueOf("12"),
                // and the field then holds 12.
                formFieldValue.setValue((Serializable) type.getMethod("valueOf", String.class).invoke(null, formFieldValue.getValue()));
            } catch (final Exception e) {
                final String message = "The value " + formFieldValue.getValue() + " can't be converted to " + valueType;
                if (throwException) {
                    throw new IllegalArgumentException(message, e);
                }
                // When not thrown, the failure is only logged and the field keeps its original
                // text.
                logSevereWithContext(message, e, context);
            }
        }
        return formFieldValue;
    }

}
