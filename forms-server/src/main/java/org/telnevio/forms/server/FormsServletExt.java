/*
 * Serves the GWT RPC calls a form page makes when a field changes, when it needs its redirection
 * URL and when it runs its redirection actions. Each call first builds a fresh context from the
 * engine session in the HTTP session, the URL context, the locale and the current field values. It
 * then loads the form definition, which also records whether values are current, and finds the
 * widget or URL. Next it runs any connectors so their outputs join the transient data, and
 * resolves expressions through the provider. Failures other than RPCException are logged and
 * returned as a new RPCException that carries only the message.
 */
package org.telnevio.forms.server;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import org.telnevio.engine.session.APISession;
import org.telnevio.forms.client.model.Connector;
import org.telnevio.forms.client.model.FormFieldValue;
import org.telnevio.forms.client.model.FormType;
import org.telnevio.forms.client.model.FormWidget;
import org.telnevio.forms.client.model.RedirectionURL;
import org.telnevio.forms.client.model.ReducedFormFieldAvailableValue;
import org.telnevio.forms.client.model.ReducedFormWidget;
import org.telnevio.forms.client.model.ReducedRedirectionURL;
import org.telnevio.forms.client.model.exception.FormAlreadySubmittedException;
import org.telnevio.forms.client.model.exception.RPCException;
import org.telnevio.forms.client.model.exception.SessionTimeoutException;
import org.telnevio.forms.client.rpc.FormsServiceExt;
import org.telnevio.forms.server.accessor.IApplicationFormDefAccessorExt;
import org.telnevio.forms.server.api.FormAPIFactory;
import org.telnevio.forms.server.api.IFormDefinitionExtAPI;
import org.telnevio.forms.server.provider.FormServiceProviderExt;
import org.telnevio.forms.server.provider.impl.FormServiceProviderExtImpl;
import org.telnevio.forms.server.util.FormContextUtil;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;

/**
 * Servlet implementing the {@link FormsServiceExt} RPC service. The engine session is the one that the sign-in put in
 * the HTTP session, under the attribute "apiSession".
 */
public class FormsServletExt extends RemoteServiceServlet implements FormsServiceExt {

    private static final long serialVersionUID = 6170427358421937602L;

    private static final Logger LOGGER = Logger.getLogger(FormsServletExt.class.getName());

    /**
     * One provider per servlet instance, used by every request that instance handles.
     */
    private final FormServiceProviderExt formServiceProvider = new FormServiceProviderExtImpl();

    @Override
    public FormFieldValue getFormFieldUpdatedValue(final String formId, final Map<String, Object> formContext, final ReducedFormWidget changedWidget,
            final Map<String, FormFieldValue> fieldsValues) throws RPCException, SessionTimeoutException {
        // Built before the try, so a missing session reaches the client as SessionTimeoutException
        // rather than a generic wrapped error.
        final Map<String, Object> context = createContext(formContext, fieldsValues);
        try {
            // getFormDefinitionAPI also stores isCurrentValue in the context, so the later steps
            // of this call see it.
            final FormWidget widget = getWidget(getFormDefinitionAPI(formId, context), formId, changedWidget.getId(), context);
            // Connectors run before the expression so their outputs are in the transient data when
            // it is resolved.
            executeConnectors(widget.getValueAfterEventConnectors(), context);
            final Serializable value = formServiceProvider.resolveExpression(widget.getValueAfterEventExpression(), context);
            // The value type is the runtime class name, for example java.lang.String for a text
            // result; a null result gives a null value and a null type.
            return new FormFieldValue(value, value == null ? null : value.getClass().getName());
        } catch (final Exception e) {
            throw getRPCException("The value after event of the widget " + changedWidget.getId() + " of the form " + formId, e);
        }
    }

    @Override
    public List<ReducedFormFieldAvailableValue> getFormFieldUpdatedAvailableValues(final String formId, final Map<String, Object> formContext,
            final ReducedFormWidget changedWidget, final Map<String, FormFieldValue> fieldsValues) throws RPCException, SessionTimeoutException {
        final Map<String, Object> context = createContext(formContext, fieldsValues);
        try {
            final FormWidget widget = getWidget(getFormDefinitionAPI(formId, context), formId, changedWidget.getId(), context);
            executeConnectors(widget.getAvailableValuesAfterEventConnectors(), context);
            // With no expression, the fixed list goes back as is, possibly null.
            if (widget.getAvailableValuesAfterEventExpression() == null) {
                return widget.getAvailableValuesAfterEvent();
            }
            return getAvailableValues(formServiceProvider.resolveExpression(widget.getAvailableValuesAfterEventExpression(), context));
        } catch (final Exception e) {
            throw getRPCException("The available values after event of the widget " + changedWidget.getId() + " of the form " + formId, e);
        }
    }

    @Override
    public List<List<ReducedFormFieldAvailableValue>> getFormFieldUpdatedTableAvailableValues(final String formId, final Map<String, Object> formContext,
            final ReducedFormWidget changedWidget, final Map<String, FormFieldValue> fieldsValues) throws RPCException, SessionTimeoutException {
        final Map<String, Object> context = createContext(formContext, fieldsValues);
        try {
            final FormWidget widget = getWidget(getFormDefinitionAPI(formId, context), formId, changedWidget.getId(), context);
            executeConnectors(widget.getAvailableValuesAfterEventConnectors(), context);
            if (widget.getAvailableValuesAfterEventExpression() == null) {
                // The fixed list becomes a table with one row.
                return Collections.singletonList(widget.getAvailableValuesAfterEvent());
            }
            final List<List<ReducedFormFieldAvailableValue>> rows = new ArrayList<List<ReducedFormFieldAvailableValue>>();
            // The result must be a Collection, with each element converted into one row. A null or
            // non-collection result fails here and is reported as an RPCException.
            for (final Object row : (Collection<?>) formServiceProvider.resolveExpression(widget.getAvailableValuesAfterEventExpression(), context)) {
                rows.add(getAvailableValues(row));
            }
            return rows;
        } catch (final Exception e) {
            throw getRPCException("The table available values after event of the widget " + changedWidget.getId() + " of the form " + formId, e);
        }
    }

    @Override
    public ReducedRedirectionURL getFormRedirectionURL(final String formId, final Map<String, Object> formContext) throws RPCException,
            SessionTimeoutException {
        // This call gets no field values, so the context holds an empty map under fieldValues.
        final Map<String, Object> context = createContext(formContext, new HashMap<String, FormFieldValue>());
        try {
            final RedirectionURL redirectionURL = getFormDefinitionAPI(formId, context).getFormRedirectionURL(formId, context);
            // A form without a redirection URL gives the client null, not an error.
            if (redirectionURL == null) {
                return null;
            }
            final Serializable url = formServiceProvider.resolveExpression(redirectionURL.getUrlExpression(), context);
            // Any result is turned into a string with toString; a null result keeps the URL null
            // but still carries the edit-mode flag.
            return new ReducedRedirectionURL(url == null ? null : url.toString(), redirectionURL.isEditMode());
        } catch (final Exception e) {
            throw getRPCException("The redirection URL of the form " + formId, e);
        }
    }

    @Override
    public Map<String, Object> executeRedirectionActions(final String formId, final Map<String, Object> formContext,
            final Map<String, FormFieldValue> fieldsValues) throws RPCException, SessionTimeoutException, FormAlreadySubmittedException {
        final Map<String, Object> context = createContext(formContext, fieldsValues);
        try {
            // The provider's result map goes back unchanged. If a FormAlreadySubmittedException is
            // thrown, getRPCException returns it as is, since it is an RPCException.
            return formServiceProvider.executeActions(getFormDefinitionAPI(formId, context).getFormRedirectionActions(formId, context), context);
        } catch (final Exception e) {
            throw getRPCException("The redirection actions of the form " + formId, e);
        }
    }

    /**
     * @throws SessionTimeoutException
     *             when no session is signed in
     */
    private Map<String, Object> createContext(final Map<String, Object> formContext, final Map<String, FormFieldValue> fieldsValues)
            throws SessionTimeoutException {
        // getSession(false) creates no session, so a request without one is treated as timed out.
        final HttpSession httpSession = getThreadLocalRequest().getSession(false);
        final APISession session = httpSession == null ? null : (APISession) httpSession.getAttribute(FormContextUtil.API_SESSION);
        if (session == null) {
            throw new SessionTimeoutException("No session is signed in");
        }
        // A new map on each call, so what one call adds, such as isCurrentValue or connector
        // outputs, never reaches another.
        final Map<String, Object> context = new HashMap<String, Object>();
        context.put(FormContextUtil.API_SESSION, session);
        context.put("urlContext", formContext);
        final Object locale = formContext.get("locale");
        // A locale sent by the client wins and is read as a language tag such as fr-FR; otherwise
        // the request's preferred locale is used.
        context.put("locale", locale == null ? getThreadLocalRequest().getLocale() : Locale.forLanguageTag(locale.toString()));
        context.put("fieldValues", fieldsValues);
        // Starts empty. executeConnectors adds each connector's outputs here, and a later output
        // with the same key replaces an earlier one.
        context.put("transientDataContext", new HashMap<String, Serializable>());
        return context;
    }

    /**
     * @return the definition API of the form's process; the values of an entry form are the current ones
     */
    private IFormDefinitionExtAPI getFormDefinitionAPI(final String formId, final Map<String, Object> context) throws Exception {
        final APISession session = new FormContextUtil(context).getSession();
        // The definition document and deployment date come from the provider using this context.
        // The locale passed is Locale.toString, so the tag fr-FR arrives as fr_FR.
        final IFormDefinitionExtAPI formDefinitionAPI = (IFormDefinitionExtAPI) FormAPIFactory.getFormDefinitionAPI(session.getTenantId(),
                formServiceProvider.getFormDefinitionDocument(context), formServiceProvider.getDeploymentDate(context), context.get("locale").toString());
        final IApplicationFormDefAccessorExt formDefinition = (IApplicationFormDefAccessorExt) formDefinitionAPI.getApplicationFormDefinition(formId, context);
        // True only for entry forms and false for view forms.
        context.put("isCurrentValue", FormType.entry == formDefinition.getFormType());
        return formDefinitionAPI;
    }

    private FormWidget getWidget(final IFormDefinitionExtAPI formDefinitionAPI, final String formId, final String widgetId,
            final Map<String, Object> context) throws Exception {
        final FormWidget widget = findWidget(formDefinitionAPI.getFormWidgets(formId, context), widgetId);
        if (widget == null) {
            // An RPCException, so getRPCException passes it to the client unchanged and does not
            // log it.
            throw new RPCException("The form " + formId + " has no widget " + widgetId);
        }
        return widget;
    }

    private FormWidget findWidget(final List<FormWidget> widgets, final String widgetId) {
        // A null list counts as empty, which ends the recursion at widgets without children.
        for (final FormWidget widget : widgets == null ? Collections.<FormWidget> emptyList() : widgets) {
            // Depth first: the widget's own id, then its whole subtree, then the next sibling. For
            // group g holding a and b, a search for b checks g, a, then b.
            final FormWidget found = widgetId.equals(widget.getId()) ? widget : findWidget(widget.getChildWidgets(), widgetId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Execute the connectors: their results go into the transient data that the expressions are evaluated with
     */
    @SuppressWarnings("unchecked")
    private void executeConnectors(final List<Connector> connectors, final Map<String, Object> context) {
        final Map<String, Serializable> transientDataContext = (Map<String, Serializable>) context.get("transientDataContext");
        // Runs in list order, and each connector gets the context that already holds the outputs
        // of the ones before it.
        for (final Connector connector : connectors == null ? Collections.<Connector> emptyList() : connectors) {
            final Map<String, Serializable> outputs = formServiceProvider.executeConnector(connector.getId(), connector.getVersion(),
                    connector.getInputParameters(), connector.getOutputOperations(), connector.isThrowingException(), context);
            // A null result adds nothing, so the transient data stays as it was.
            if (outputs != null) {
                transientDataContext.putAll(outputs);
            }
        }
    }

    /**
     * @return the available values of a map (label to value) or a collection (each element its own label), or of one
     *         value
     */
    private List<ReducedFormFieldAvailableValue> getAvailableValues(final Object values) {
        final List<ReducedFormFieldAvailableValue> availableValues = new ArrayList<ReducedFormFieldAvailableValue>();
        // Keys are labels and values are values; String.valueOf turns a null key or value into the
        // text null.
        if (values instanceof Map) {
            for (final Map.Entry<?, ?> value : ((Map<?, ?>) values).entrySet()) {
                availableValues.add(new ReducedFormFieldAvailableValue(String.valueOf(value.getKey()), String.valueOf(value.getValue())));
            }
        } else if (values != null) {
            // A single non-collection value is wrapped as a one-element list. For example, the
            // list [a, b] gives two entries, each with the same label and value.
            for (final Object value : values instanceof Collection ? (Collection<?>) values : Collections.singletonList(values)) {
                availableValues.add(new ReducedFormFieldAvailableValue(String.valueOf(value), String.valueOf(value)));
            }
        }
        // A null input gives an empty list, never null.
        return availableValues;
    }

    private RPCException getRPCException(final String what, final Exception e) {
        // RPCException and its subclasses, including SessionTimeoutException and
        // FormAlreadySubmittedException, pass through unlogged so the client sees the exact type.
        if (e instanceof RPCException) {
            return (RPCException) e;
        }
        LOGGER.log(Level.SEVERE, what + " can't be had", e);
        // Only the message reaches the client, while the cause stays in the server log. For
        // example, what set to "The redirection URL of the form f1" gives "The redirection URL of
        // the form f1 can't be had: " followed by the message.
        return new RPCException(what + " can't be had: " + e.getMessage());
    }

}
