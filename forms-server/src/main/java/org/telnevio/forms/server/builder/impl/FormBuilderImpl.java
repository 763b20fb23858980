/*
 * Builds a form definition as a W3C DOM document through chained calls, keeping a cursor, the
 * current element, that every add method moves. Each add first climbs with peek from the cursor to
 * an element that may hold the new one, then reuses or creates the grouping element under it with
 * pushChild, then makes the new element the cursor with push. For example createFormDefinition,
 * addForm, addPage, addWidget, addWidget gives form-definition/forms/form/pages/page/widgets with
 * two widgets; the second call climbs from the first widget through widgets to page and reuses
 * that widgets element. createFormDefinition must come first: before it the cursor is null and
 * every add throws InvalidFormDefinitionException.
 */
package org.telnevio.forms.server.builder.impl;

import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.telnevio.forms.client.model.FormType;
import org.telnevio.forms.client.model.WidgetType;
import org.telnevio.forms.server.builder.IFormBuilder;
import org.telnevio.forms.server.exception.InvalidFormDefinitionException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds a form definition document: form-definition/forms/form/pages/page/widgets/widget. Each element added becomes
 * the current element; the next call climbs from it to the element that may hold what it adds.
 */
public class FormBuilderImpl implements IFormBuilder {

    /**
     * The document being built
     */
    protected Document document;

    /**
     * The element the last call added
     */
    protected Element currentElement;

    /**
     * The product version written on the root element
     */
    protected String productVersion;

    @Override
    public IFormBuilder createFormDefinition() throws InvalidFormDefinitionException {
        try {
            // A new empty document replaces any earlier one, so calling this again starts over,
            // and a document returned before by done is no longer changed by this builder.
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (final ParserConfigurationException e) {
            throw new InvalidFormDefinitionException("The form definition document can't be created", e);
        }
        final Element rootElement = document.createElement("form-definition");
        rootElement.setAttribute("product-version", productVersion);
        document.appendChild(rootElement);
        // The root becomes the cursor, and it is the only element addForm can climb to.
        currentElement = rootElement;
        return this;
    }

    @Override
    public IFormBuilder addForm(final String formId, final FormType formType) throws InvalidFormDefinitionException {
        // peek runs before the argument checks, so when a check then fails the cursor has already
        // moved up to the root.
        peek(new String[] { "form-definition" });
        // The null check must come before checkStringNotEmpty, which calls length() on the value.
        checkArgNotNull("form id", formId);
        checkStringNotEmpty("form id", formId);
        checkArgNotNull("form type", formType);
        // One forms element under the root holds every form: the first addForm creates it, and
        // later ones find it with findChildElement and reuse it.
        pushChild("forms");
        final Element formElement = document.createElement("form");
        formElement.setAttribute("id", formId);
        addChild(formElement, "form-type", formType.name(), true, true);
        push(formElement);
        return this;
    }

    @Override
    public IFormBuilder addPage(final String pageId) throws InvalidFormDefinitionException {
        // Only a form may hold pages; after a widget, the climb goes up through widgets, page and
        // pages to the form.
        peek(new String[] { "form" });
        checkArgNotNull("page id", pageId);
        checkStringNotEmpty("page id", pageId);
        pushChild("pages");
        final Element pageElement = document.createElement("page");
        pageElement.setAttribute("id", pageId);
        push(pageElement);
        return this;
    }

    @Override
    public IFormBuilder addWidget(final String widgetId, final WidgetType widgetType) throws InvalidFormDefinitionException {
        // The nearest page or group wins, and the cursor itself is tested first, so a widget added
        // right after a page goes straight under that page.
        peek(new String[] { "page", "group" });
        checkArgNotNull("widget id", widgetId);
        checkStringNotEmpty("widget id", widgetId);
        checkArgNotNull("widget type", widgetType);
        pushChild("widgets");
        final Element widgetElement = document.createElement("widget");
        widgetElement.setAttribute("id", widgetId);
        widgetElement.setAttribute("type", widgetType.name());
        push(widgetElement);
        return this;
    }

    @Override
    public Document done() {
        // Returns the same document object the builder keeps working on, so later add calls still
        // change it.
        return document;
    }

    /**
     * Make an element the current one, adding it under the current element when it isn't there yet.
     */
    protected void push(final Element element) {
        // DOM appendChild moves a node that already has a parent to the end of its siblings. An
        // element reused by pushChild is already a child of the cursor, so it only becomes the
        // cursor and keeps its place.
        if (element.getParentNode() != currentElement) {
            currentElement.appendChild(element);
        }
        currentElement = element;
    }

    /**
     * Climb from the current element, itself included, to the nearest element with one of the names, which becomes the
     * current element.
     * 
     * @throws InvalidFormDefinitionException
     *             when there is none
     */
    protected void peek(final String[] elementNames) throws InvalidFormDefinitionException {
        Node node = currentElement;
        while (node instanceof Element && !Arrays.asList(elementNames).contains(node.getNodeName())) {
            node = node.getParentNode();
        }
        // The climb ends on a non-element only after passing the root, whose parent is the
        // document node, or at once when there is no cursor.
        if (!(node instanceof Element)) {
            throw new InvalidFormDefinitionException("No element of type " + Arrays.asList(elementNames) + " to add to");
        }
        currentElement = (Element) node;
    }

    protected Element findChildElement(final Element parentElement, final String name) {
        // Only direct children are scanned and the first match is returned; deeper elements with
        // the same name are ignored.
        for (Node child = parentElement.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && name.equals(child.getNodeName())) {
                return (Element) child;
            }
        }
        return null;
    }

    private void pushChild(final String name) {
        final Element element = findChildElement(currentElement, name);
        // Reusing an existing grouping child means repeated adds under one parent share a single
        // forms, pages or widgets element.
        push(element != null ? element : document.createElement(name));
    }

    /**
     * Add a child element holding a value. A missing (or, when it must not be empty, empty) value is skipped, or
     * refused when mandatory.
     */
    protected void addChild(final Element parentElement, final String name, final String value, final boolean mandatory, final boolean notEmpty)
            throws InvalidFormDefinitionException {
        // As addExpression uses it: a null content is skipped but an empty content gives an empty
        // element, a null or empty interpreter is skipped, and a null or empty name throws.
        if (value == null || notEmpty && value.length() == 0) {
            if (mandatory) {
                throw new InvalidFormDefinitionException("The element " + name + " of " + parentElement.getNodeName() + " should have a value");
            }
            return;
        }
        final Element childElement = document.createElement(name);
        childElement.setTextContent(value);
        parentElement.appendChild(childElement);
    }

    protected void checkArgNotNull(final String name, final Object value) throws InvalidFormDefinitionException {
        if (value == null) {
            throw new InvalidFormDefinitionException("The " + name + " should not be null");
        }
    }

    protected void checkStringNotEmpty(final String name, final String value) throws InvalidFormDefinitionException {
        if (value.length() == 0) {
            throw new InvalidFormDefinitionException("The " + name + " should not be empty");
        }
    }

    /**
     * Add an expression element under the current element
     */
    protected void addExpression(final String name, final String content, final String expressionType, final String returnType, final String interpreter)
            throws InvalidFormDefinitionException {
        // The expression element stays detached until all its children pass their checks, so a
        // failed mandatory value leaves the document unchanged. The cursor is not moved, so the
        // expression goes under whatever element the last add call made current.
        final Element expressionElement = document.createElement("expression");
        addChild(expressionElement, "name", name, true, true);
        addChild(expressionElement, "content", content, false, false);
        addChild(expressionElement, "expression-type", expressionType, true, true);
        addChild(expressionElement, "return-type", returnType, true, true);
        addChild(expressionElement, "interpreter", interpreter, false, true);
        currentElement.appendChild(expressionElement);
    }

}
