/*
 * Reads one form of a form definition document. The constructor finds the form element once,
 * matching the forms/form children of the document's root on their id attribute, and fails if
 * there is none. Every getter then runs relative XPath queries against that stored node, so it
 * never searches the document again. Widgets, connectors and redirection actions come from the
 * page, connectors and action elements, and expressions are parsed by the shared
 * XMLExpressionsUtil. A missing connectors element yields an empty list and a missing redirection
 * URL yields null.
 */
package org.telnevio.forms.server.accessor.impl;

import java.util.ArrayList;
import java.util.List;

import org.telnevio.forms.client.model.Connector;
import org.telnevio.forms.client.model.Expression;
import org.telnevio.forms.client.model.FormAction;
import org.telnevio.forms.client.model.FormType;
import org.telnevio.forms.client.model.FormWidget;
import org.telnevio.forms.client.model.RedirectionURL;
import org.telnevio.forms.server.accessor.IApplicationFormDefAccessorExt;
import org.telnevio.forms.server.accessor.impl.util.XPathUtil;
import org.telnevio.forms.server.accessor.widget.IXMLWidgetBuilder;
import org.telnevio.forms.server.accessor.widget.IXMLWidgetBuilderExt;
import org.telnevio.forms.server.accessor.widget.WidgetBuilderFactory;
import org.telnevio.forms.server.accessor.widget.impl.XMLConnectorsUtil;
import org.telnevio.forms.server.accessor.widget.impl.XMLExpressionsUtil;
import org.telnevio.forms.server.exception.ApplicationFormDefinitionNotFoundException;
import org.telnevio.forms.server.exception.InvalidFormDefinitionException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads one form of a form definition document.
 */
public class ApplicationFormDefAccessorImpl extends XPathUtil implements IApplicationFormDefAccessorExt {

    private final String formId;

    /**
     * The matched form element; the constructor guarantees it is non-null, so the getters need no
     * null check on it.
     */
    private final Node formNode;

    public ApplicationFormDefAccessorImpl(final Document document, final String formId) throws ApplicationFormDefinitionNotFoundException {
        this.formId = formId;
        // A failed query is logged by XPathUtil and gives null, which ends up here as the same
        // not-found exception as a missing id.
        formNode = findForm(document, formId);
        if (formNode == null) {
            throw new ApplicationFormDefinitionNotFoundException("The form definition holds no form with id " + formId);
        }
    }

    private Node findForm(final Document document, final String formId) {
        final NodeList formNodes = getNodeListByXpath(document, "/*/forms/form");
        for (int i = 0; formNodes != null && i < formNodes.getLength(); i++) {
            // The first form whose id equals formId wins, so a duplicate id later in the document
            // is ignored; a null formId matches nothing because equals(null) is false.
            if (((Element) formNodes.item(i)).getAttribute("id").equals(formId)) {
                return formNodes.item(i);
            }
        }
        return null;
    }

    @Override
    public FormType getFormType() throws InvalidFormDefinitionException {
        // A missing form-type element gives null, and FormType.valueOf(null) throws
        // NullPointerException, which the RuntimeException clause below turns into
        // InvalidFormDefinitionException as well.
        final String formType = getStringByXpath(formNode, "form-type");
        try {
            // The lookup is case-sensitive and uses the element text as is, so surrounding
            // whitespace makes the type unknown.
            return FormType.valueOf(formType);
        } catch (final RuntimeException e) {
            throw new InvalidFormDefinitionException("Unknown form type " + formType + " for the form " + formId, e);
        }
    }

    @Override
    public List<FormWidget> getFormWidgets() throws InvalidFormDefinitionException {
        // Only the entry type puts the widgets in edit mode; any other type gives read-only
        // widgets.
        final boolean isEditMode = FormType.entry == getFormType();
        final IXMLWidgetBuilder widgetBuilder = WidgetBuilderFactory.getXMLWidgetBuilder();
        final List<FormWidget> widgets = new ArrayList<FormWidget>();
        final NodeList pageNodes = getNodeListByXpath(formNode, "pages/page");
        // Each page's widgets are appended in document order, so the result is one flat list, page
        // one first.
        for (int i = 0; i < pageNodes.getLength(); i++) {
            widgets.addAll(widgetBuilder.getPageWidgets(pageNodes.item(i), isEditMode));
        }
        return widgets;
    }

    @Override
    public List<Connector> getFormConnectors() throws InvalidFormDefinitionException {
        final Node connectorsNode = getNodeByXpath(formNode, "connectors");
        return connectorsNode == null ? new ArrayList<Connector>() : new XMLConnectorsUtil().parseConnectorsList(connectorsNode);
    }

    @Override
    public RedirectionURL getRedirectionURL() {
        // The formId is the fallback name of the URL expression; with no redirection-url/url
        // element, or no expression inside it, parseExpression gives null and so does this method.
        final Expression urlExpression = XMLExpressionsUtil.getInstance().parseExpression(formId, getNodeByXpath(formNode, "redirection-url/url"));
        return urlExpression == null ? null : new RedirectionURL(urlExpression);
    }

    @Override
    public List<FormAction> getRedirectionActions() throws InvalidFormDefinitionException {
        // The builder from WidgetBuilderFactory must also implement IXMLWidgetBuilderExt, or this
        // cast throws ClassCastException.
        return ((IXMLWidgetBuilderExt) WidgetBuilderFactory.getXMLWidgetBuilder()).getRedirectionActions(formNode);
    }

}
