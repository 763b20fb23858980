/*
 * Abstract base for the XML widget builders: it gives subclasses the helpers that turn widget,
 * action and values-list elements into model objects and leaves getPageWidgets to them. Enum
 * fields go through parseEnum, so an unknown or missing name becomes an
 * InvalidFormDefinitionException whose message names the element. Expressions are parsed by the
 * shared XMLExpressionsUtil, with the widget id or variable name as the fallback expression name.
 */
package org.telnevio.forms.server.accessor.widget.impl;

import java.util.ArrayList;
import java.util.List;

import org.telnevio.forms.client.model.ActionType;
import org.telnevio.forms.client.model.FormAction;
import org.telnevio.forms.client.model.FormWidget;
import org.telnevio.forms.client.model.ReducedFormFieldAvailableValue;
import org.telnevio.forms.client.model.ReducedFormWidget.ItemPosition;
import org.telnevio.forms.client.model.WidgetType;
import org.telnevio.forms.server.accessor.impl.util.XPathUtil;
import org.telnevio.forms.server.accessor.widget.IXMLWidgetBuilder;
import org.telnevio.forms.server.exception.InvalidFormDefinitionException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the widgets and actions of a form definition document.
 */
public abstract class XMLWidgetBuilderImpl extends XPathUtil implements IXMLWidgetBuilder {

    /**
     * The shared XMLExpressionsUtil instance; it is protected and not final, so a subclass may
     * replace it.
     */
    protected XMLExpressionsUtil xmlExpressionsUtil = XMLExpressionsUtil.getInstance();

    /**
     * Read a widget: its id and type, styles, label position, label, title, initial value, display condition and
     * available values.
     * 
     * @throws InvalidFormDefinitionException
     *             when the widget has no known type
     */
    protected FormWidget parseWidget(final Node widgetNode, final boolean isEditMode) throws InvalidFormDefinitionException {
        // The @id query returns the attribute node, whose text is the attribute value; a missing
        // attribute gives null.
        final String id = getStringByXpath(widgetNode, "@id");
        final String type = getStringByXpath(widgetNode, "@type");
        // A missing label-position element gives TOP; an unknown type, or none at all, stops the
        // whole widget with an exception.
        final FormWidget formWidget = new FormWidget(id, 0, 0, parseEnum(WidgetType.class, type, "widget " + id), getStringByXpath(widgetNode, "style"),
                getStringByXpath(widgetNode, "label-style"), getStringByXpath(widgetNode, "input-style"),
                getItemPositionValue(getNodeByXpath(widgetNode, "label-position")), false);
        formWidget.setLabelExpression(xmlExpressionsUtil.parseExpression(id, getNodeByXpath(widgetNode, "label")));
        formWidget.setTitleExpression(xmlExpressionsUtil.parseExpression(id, getNodeByXpath(widgetNode, "title")));
        formWidget.setInitialValueExpression(xmlExpressionsUtil.parseExpression(id, getNodeByXpath(widgetNode, "initial-value")));
        formWidget.setDisplayConditionExpression(xmlExpressionsUtil.parseExpression(id, getNodeByXpath(widgetNode, "display-condition")));
        // Only the text true, in any letter case and ignoring surrounding whitespace, turns HTML
        // on; a missing element gives false.
        formWidget.setAllowHTMLInLabel(getBooleanValue(getNodeByXpath(widgetNode, "allow-html-in-label")));
        // The available-values element supplies both an expression, from its expression child, and
        // an optional values-list below; both are read independently.
        formWidget.setAvailableValuesExpression(xmlExpressionsUtil.parseExpression(id, getNodeByXpath(widgetNode, "available-values")));
        final Node valuesListNode = getNodeByXpath(widgetNode, "available-values/values-list");
        // The static list is set only when a values-list exists; otherwise the widget keeps
        // whatever its constructor set.
        if (valuesListNode != null) {
            formWidget.setAvailableValues(getAvailableValues(id, valuesListNode));
        }
        return formWidget;
    }

    /**
     * Read an action: its type, the variable it sets, and its expression.
     */
    protected FormAction parseAction(final Node actionNode) throws InvalidFormDefinitionException {
        // The variable name is also the fallback expression name and appears in the error message;
        // a missing variable element shows as null there.
        final String variableName = getStringByXpath(actionNode, "variable");
        // The expression is read from the action element's own expression child, not from a nested
        // element.
        return new FormAction(parseEnum(ActionType.class, getStringByXpath(actionNode, "@type"), "action on " + variableName), variableName,
                getStringByXpath(actionNode, "variable-type"), getStringByXpath(actionNode, "operator"), getStringByXpath(actionNode, "input-type"),
                xmlExpressionsUtil.parseExpression(variableName, actionNode));
    }

    /**
     * Read the available-value elements (label and value) of a values-list node
     */
    protected List<ReducedFormFieldAvailableValue> getAvailableValues(final String widgetId, final Node valuesListNode) throws InvalidFormDefinitionException {
        final List<ReducedFormFieldAvailableValue> availableValues = new ArrayList<ReducedFormFieldAvailableValue>();
        final NodeList availableValueNodes = getNodeListByXpath(valuesListNode, "available-value");
        // Values keep document order; a label may be missing and stays null.
        for (int i = 0; i < availableValueNodes.getLength(); i++) {
            final String value = getStringByXpath(availableValueNodes.item(i), "value");
            // One available-value without a value element fails the whole list, so for two entries
            // where the second lacks a value nothing is returned.
            if (value == null) {
                throw new InvalidFormDefinitionException("An available value of the widget " + widgetId + " has no value");
            }
            availableValues.add(new ReducedFormFieldAvailableValue(getStringByXpath(availableValueNodes.item(i), "label"), value));
        }
        return availableValues;
    }

    /**
     * @return the position the node names, or TOP when there is no node
     */
    protected ItemPosition getItemPositionValue(final Node itemPositionNode) throws InvalidFormDefinitionException {
        // The text is trimmed before the case-sensitive lookup, so whitespace around the position
        // name is ignored.
        return itemPositionNode == null ? ItemPosition.TOP : parseEnum(ItemPosition.class, itemPositionNode.getTextContent().trim(), "item position");
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for an unknown name and NullPointerException
     * for null; both are RuntimeExceptions and become InvalidFormDefinitionException. For example,
     * a type attribute nope on widget w1 gives the message Unknown WidgetType nope for the widget
     * w1.
     */
    private <E extends Enum<E>> E parseEnum(final Class<E> enumType, final String name, final String what) throws InvalidFormDefinitionException {
        try {
            return Enum.valueOf(enumType, name);
        } catch (final RuntimeException e) {
            throw new InvalidFormDefinitionException("Unknown " + enumType.getSimpleName() + " " + name + " for the " + what, e);
        }
    }

}
