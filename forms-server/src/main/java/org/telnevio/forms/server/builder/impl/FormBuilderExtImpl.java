/*
 * Extends the base form builder with calls that write newer parts of the form definition XML:
 * multi-instantiation settings, nested widget groups, event-driven values and available values,
 * grid styles and cell positions, redirection and connectors with their inputs and outputs. The
 * builder methods share one shape: peek checks that the builder sits on an allowed parent element,
 * and a failure is logged and rethrown as InvalidFormDefinitionException naming the allowed types.
 * After that, arguments are validated and elements are created on the shared document and attached
 * with push. Container elements such as connectors, actions or value-after-event are first looked
 * up with findChildElement and created only when absent, so repeated calls fill one container.
 * Each call returns the builder for chaining, and later calls rely on the element earlier ones
 * pushed; a connector call must come before its input-parameter and output-operation calls, and an
 * output operation before its operation expression.
 */
package org.telnevio.forms.server.builder.impl;

import java.util.Arrays;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.telnevio.forms.client.model.ActionType;
import org.telnevio.forms.server.builder.IFormBuilder;
import org.telnevio.forms.server.builder.IFormBuilderExt;
import org.telnevio.forms.server.exception.InvalidFormDefinitionException;
import org.w3c.dom.Element;

/**
 * This extension allows to handle new features appearing in the Forms API or the definition format.
 */
public class FormBuilderExtImpl extends FormBuilderImpl implements IFormBuilderExt {

    /**
     * Copied into the inherited productVersion field by the constructor, so each instance of this
     * class reports this constant rather than the base class value.
     */
    protected final static String PRODUCT_VERSION = "6.3-SP";

    /**
     * Default class logger
     */
    protected static Logger LOGGER = Logger.getLogger(FormBuilderExtImpl.class.getName());

    /**
     * Lazily created shared builder; private and touched only inside getInstance, whose
     * synchronization guards both the read and the first write.
     */
    private static FormBuilderExtImpl INSTANCE_EXT;

    /**
     * @return the instance (singleton pattern)
     */
    public static synchronized FormBuilderExtImpl getInstance() {
        // Because the whole method is synchronized, two threads making the first call at once
        // cannot both see null and build two separate builders.
        if (INSTANCE_EXT == null) {
            INSTANCE_EXT = new FormBuilderExtImpl();
        }
        return INSTANCE_EXT;
    }

    /**
     * Default constructor (singleton pattern)
     */
    protected FormBuilderExtImpl() {
        // The implicit superclass constructor runs before this assignment, so whatever it stored
        // in productVersion is replaced here.
        productVersion = PRODUCT_VERSION;
    }

    /**
     * Adds a multi-instantiated flag element to the current widget or group, with the boolean
     * written as its text.
     */
    @Override
    public IFormBuilderExt addMultiInstantiatedBehavior(final boolean isMultiple) throws InvalidFormDefinitionException {
        final String[] multiInstantiatedBehaviorParentsNames = { "widget", "group" };
        try {
            // peek is given the names of the allowed parents; the catch below shows it throws
            // InvalidFormDefinitionException when the current element is not one of them.
            peek(multiInstantiatedBehaviorParentsNames);
        } catch (final InvalidFormDefinitionException e) {
            // The original exception is kept as the cause of the new one, so the stack trace still
            // shows what peek reported, while the message lists the accepted names.
            final String errorMessage = "The addition of a multi-instantiated behaviour is only supported on elements of type " + Arrays.asList(multiInstantiatedBehaviorParentsNames);
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.log(Level.SEVERE, errorMessage, e);
            }
            throw new InvalidFormDefinitionException(errorMessage, e);
        }

        checkArgNotNull("multi-instantiated", isMultiple);

        final Element multiInstantiatedBehaviorElement = document.createElement("multi-instantiated");
        // Boolean.toString writes the literal text, so passing true produces the content "true"
        // and false produces "false".
        multiInstantiatedBehaviorElement.setTextContent(Boolean.toString(isMultiple));
        push(multiInstantiatedBehaviorElement);
        return this;
    }

    /**
     * Wraps a max-instances expression around whatever addExpression builds from the five
     * expression arguments.
     */
    @Override
    public IFormBuilderExt addMaxInstancesExpression(final String name, final String content, final String expressionType, final String returnType, final String interpreter) throws InvalidFormDefinitionException {
        final String[] maxInstancesParentsNames = { "widget", "group" };
        try {
            peek(maxInstancesParentsNames);
        } catch (final InvalidFormDefinitionException e) {
            final String errorMessage = "The addition of a max instances property is only supported on elements of type " + Arrays.asList(maxInstancesParentsNames);
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.log(Level.SEVERE, errorMessage, e);
            }
            throw new InvalidFormDefinitionException(errorMessage, e);
        }
        final Element maxInstancesElement = document.createElement("max-instances");
        // The max-instances element is pushed before addExpression so the expression the base
        // class builds is placed under it, not directly under the widget or group.
        push(maxInstancesElement);
        addExpression(name, content, expressionType, returnType, interpreter);
        return this;
    }

    /**
     * Same sequence as addMaxInstancesExpression, with a min-instances wrapper; the two can be set
     * independently on one widget or group.
     */
    @Override
    public IFormBuilderExt addMinInstancesExpression(final String name, final String content, final String expressionType, final String returnType, final String interpreter) throws InvalidFormDefinitionException {
        final String[] minInstancesParentsNames = { "widget", "group" };
        try {
            peek(minInstancesParentsNames);
        } catch (final InvalidFormDefinitionException e) {
            final String errorMessage = "The addition of a min instances property is only supported on elements of type " + Arrays.asList(minInstancesParentsNames);
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.log(Level.SEVERE, errorMessage, e);
            }
            throw new InvalidFormDefinitionException(errorMessage, e);
        }
        final Element minInstancesElement = document.createElement("min-instances");
        // Pushed first for the same reason as in the max-instances case: addExpression writes into
        // the element most recently pushed.
        push(minInstancesElement);
        addExpression(name, content, expressionType, returnType, interpreter);
        return this;
    }

    /**
     * Names the iterator of a repeated group; unlike most neighbours, a plain widget is not an
     * accepted parent here.
     */
    @Override
    public IFormBuilderExt addGroupIterator(final String iteratorName) throws InvalidFormDefinitionException {
        final String[] groupIteratorParentsNames = { "group" };
        try {
            peek(groupIteratorParentsNames);
        } catch (final InvalidFormDefinitionException e) {
            final String errorMessage = "The addition of a group iterator is only supported on elements of type " + Arrays.asList(groupIteratorParentsNames);
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.log(Level.SEVERE, errorMessage, e);
            }
            throw new InvalidFormDefinitionException(errorMessage, e);
        }

        // Only null is rejected; an empty name passes this check and is written as empty text.
        checkArgNotNull("iterator name", iteratorName);

        final Element groupIteratorElement = document.createElement("iterator-name");
        groupIteratorElement.setTextContent(iteratorName);
        push(groupIteratorElement);
        return this;
    }

    /**
     * Opens a nested group of widgets under a page or an existing group, so groups can contain
     * further groups.
     */
    @Override
    public IFormBuilderExt addWidgetsGroup(final String groupId) throws InvalidFormDefinitionException {
        final String[] widgetsGroupParentsNames = { "page", "group" };
        try {
            peek(widgetsGroupParentsNames);
        } catch (final InvalidFormDefinitionException e) {
            final String errorMessage = "The addition of a widget is only supported on elements of type " + Arrays.asList(widgetsGroupParentsNames);
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.log(Level.SEVERE, errorMessage, e);
            }
            throw new InvalidFormDefinitionException(errorMessage, e);
        }
        checkArgNotNull("group id", groupId);
        // Both checks run in turn: null fails the first, and an empty string fails the second even
        // though it is not null.
        checkStringNotEmpty("group id", groupId);
        // Reusing an existing widgets child keeps all widgets and groups of one page or group
        // under a single widgets element rather than one per call.
        Element widgetsElement = findChildElement(currentElement, "widgets");
        if (widgetsElement == null) {
            widgetsElement = document.createElement("widgets");
        }
        push(widgetsElement);
        final Element groupElement = document.createElement("group");
        groupElement.setAttribute("id", groupId);
        // The group is pushed after its widgets container, leaving a two-level nesting that
        // endWidgetsGroup later expects to find.
        push(groupElement);
        return this;
    }

    /**
     * Creates nothing; it only confirms the builder is on a group and that the levels above match
     * what addWidgetsGroup built.
     */
    @Override
    public IFormBuilderExt endWidgetsGroup() throws InvalidFormDefinitionException {
        final String[] groupElementNames = { "group" };
        try {
            // The first check is on the group itself, so calling this before any addWidgetsGroup
            // fails here with its own message.
            peek(groupElementNames);
        } catch (final InvalidFormDefinitionException e) {
            final String errorMessage = "The method endWidgetsGroup can only be called once a group has been created.";
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.log(Level.SEVERE, errorMessage, e);
            }
            throw new InvalidFormDefinitionException(errorMessage, e);
        }
        final String[] widgetsGroupParentNames = { "widgets" };
        final String[] widgetsParentsNames = { "page", "group" };
        // The remaining two checks run in sequence, widgets and then page or group, mirroring the
        // two elements addWidgetsGroup pushed; a failure in either gets one shared message, so the
        // logged cause tells which one it was.
        try {
            peek(widgetsGroupParentNames);
            peek(widgetsParentsNames);
        } catch (final InvalidFormDefinitionException e) {
            final String errorMessage = "Cannot retrieve the parent of the group.";
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.log(Level.SEVERE, errorMessage, e);
            }
            throw new InvalidFormDefinitionException(errorMessage, e);
        }
        return this;
    }

    /**
     * Attaches the label expression for the control that adds a new instance of a repeated widget
     * or group.
     */
    @Override
    public IFormBuilderExt addAddItemLabelExpression(final String name, final String content, final String expressionType, final String returnType, final String interpreter) throws InvalidFormDefinitionException {
        final String[] addItemLabelParentsNames = { "widget", "group" };
        try {
            peek(addItemLabelParentsNames);
        } catch (final InvalidFormDefinitionException e) {
            final String errorMessage = "The addition of an add item label is only supported on elements of type " + Arrays.asList(addItemLabelParentsNames);
            // This method logs at WARNING while most of its siblings use SEVERE; the exception is
            // thrown in both cases, so only the log level differs.
            if (LOGGER.isLoggable(Level.WARNING)) {
                LOGGER.log(Level.WARNING, errorMessage, e);
            }
            throw new InvalidFormDefinitionException(errorMessage, e);
        }
        final Element addItemLabelElement = document.createElement("add-label");
        // add-label is pushed before the expression so addExpression fills it rather than the
        // widget or group.
        push(addItemLabelElement);
        addExpression(name, content, expressionType, returnType, interpreter);
        return this;
    }

    /**
     * Attaches the title expression for the add-instance control; structure matches
     * addAddItemLabelExpression with an add-title wrapper.
     */
    @Override
    public IFormBuilderExt addAddItemTitleExpression(final String name, final String content, final String expressionType, final String returnType, final String interpreter) throws InvalidFormDefinitionException {
        final String[] addItemTitleParentsNames = { "widget", "group" };
        try {
            peek(addItemTitleParentsNames);
        } catch (final InvalidFormDefinitionException e) {
            final String errorMessage = "The addition of an add item title is only supported on elements of type " + Arrays.asList(addItemTitleParentsNames);
            if (LOGGER.isLoggable(Level.WARNING)) {
                LOGGER.log(Level.WARNING, errorMessage, e);
            }
            throw new InvalidFormDefinitionException(errorMessage, e);
        }
        final Element addItemTitleElement = document.createElement("add-title");
        // Push before addExpression so the title expression nests inside add-title.
        push(addItemTitleElement);
        addExpression(name, content, expressionType, returnType, interpreter);
        return this;
    }

    /**
     * Attaches the label expression for the control that removes an instance of a repeated widget
     * or group.
     */
    @Override
    public IFormBuilderExt addRemoveItemLabelExpression(final String name, final String content, final String expressionType, final String returnType, final String interpreter) throws InvalidFormDefinitionException {
        final String[] removeItemLabelParentsNames = { "widget", "group" };
        try {
            peek(removeItemLabelParentsNames);
        } catch (final InvalidFormDefinitionException e) {
            final String errorMessage = "The addition of a remove item label is only supported on elements of type " + Arrays.asList(removeItemLabelParentsNames);
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.log(Level.SEVERE, errorMessage, e);
            }
            throw new InvalidFormDefinitionException(errorMessage, e);
        }
        final Element removeItemLabelElement = document.createElement("remove-label");
        // remove-label must be current when addExpression runs, hence the push first.
        push(removeItemLabelElement);
        addExpression(name, content, expressionType, returnType, interpreter);
        return this;
    }

    /**
     * Attaches the title expression for the remove-instance control; same pattern with a
     * remove-title wrapper.
     */
    @Override
    public IFormBuilderExt addRemoveItemTitleExpression(final String name, final String content, final String expressionType, final String returnType, final String interpreter) throws InvalidFormDefinitionException {
        final String[] removeItemTitleParentsNames = { "widget", "group" };
        try {
            peek(removeItemTitleParentsNames);
        } catch (final InvalidFormDefinitionException e) {
            final String errorMessage = "The addition of a remove item title is only supported on elements of type " + Arrays.asList(removeItemTitleParentsNames);
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.log(Level.SEVERE, errorMessage, e);
            }
            throw new InvalidFormDefinitionException(errorMessage, e);
        }
        final Element removeItemTitleElement = document.createElement("remove-title");
        // Push first so the expression becomes a child of remove-title.
        push(removeItemTitleElement);
        addExpression(name, content, expressionType, returnType, interpreter);
        return this;
    }

    /**
     * Stores a style string for the add-instance label as plain text, with no expression involved.
     */
    @Override
    public IFormBuilderExt addAddItemLabelStyle(final String labelStyle) throws InvalidFormDefinitionException {
        final String[] addItemLabelStyleParentsNames = { "widget", "group" };
        try {
            peek(addItemLabelStyleParentsNames);
        } catch (final InvalidFormDefinitionException e) {
            final String errorMessage = "The addition of an add item label style is only supported on elements of type " + Arrays.asList(addItemLabelStyleParentsNames);
            if (LOGGER.isLoggable(Level.WARNING)) {
                LOGGER.log(Level.WARNING, errorMessage, e);
            }
            throw new InvalidFormDefinitionException(errorMessage, e);
        }
        // Null is rejected first, then the empty string; a value of only spaces passes both
        // checks, as no trimming is done.
        checkArgNotNull("add item label style", labelStyle);
        checkStringNotEmpty("add item label style", labelStyle);
        final Element addItemLabelStyleElement = document.createElement("add-label-style");
        // The style names are written verbatim as the element text.
        addItemLabelStyleElement.setTextContent(labelStyle);
        push(addItemLabelStyleElement);
        return this;
    }

    /**
     * Counterpart of addAddItemLabelStyle for the remove-instance label.
     */
    @Override
    public IFormBuilderExt addRemoveItemLabelStyle(final String labelStyle) throws InvalidFormDefinitionException {
        final String[] removeItemLabelStyleParentsNames = { "widget", "group" };
        try {
            peek(removeItemLabelStyleParentsNames);
        } catch (final InvalidFormDefinitionException e) {
            final String errorMessage = "The addition of a remove item label style is only supported on elements of type " + Arrays.asList(removeItemLabelStyleParentsNames);
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.log(Level.SEVERE, errorMessage, e);
            }
            throw new InvalidFormDefinitionException(errorMessage, e);
        }
        // Same two checks as for the add style: null fails, then empty fails.
        checkArgNotNull("remove item label style", labelStyle);
        checkStringNotEmpty("remove item label style", labelStyle);
        final Element removeItemLabelStyleElement = document.createElement("remove-label-style");
        removeItemLabelStyleElement.setTextContent(labelStyle);
        push(removeItemLabelStyleElement);
        return this;
    }

    /**
     * Adds an expression evaluated after an event that decides whether the widget or group is
     * displayed.
     */
    @Override
    public IFormBuilderExt addDisplayAfterEventExpression(final String name, final String content, final String expressionType, final String returnType, final String interpreter) throws InvalidFormDefinitionException {
        final String[] displayAfterEventBehaviorParentsNames = { "widget", "group" };
        try {
            peek(displayAfterEventBehaviorParentsNames);
        } catch (final InvalidFormDefinitionException e) {
            final String errorMessage = "The addition of a display-after-event behaviour is only supported on elements of type " + Arrays.asList(displayAfterEventBehaviorParentsNames);
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.log(Level.SEVERE, errorMessage, e);
            }
            throw new InvalidFormDefinitionException(errorMessage, e);
        }
        final Element displayAfterEventBehaviorElement = document.createElement("display-after-event");
        // The wrapper is pushed so addExpression writes the expression inside display-after-event.
        push(displayAfterEventBehaviorElement);
        addExpression(name, content, expressionType, returnType, interpreter);
        return this;
    }

    /**
     * Counterpart of addDisplayAfterEventExpression, wrapping the expression in
     * display-before-event instead.
     */
    @Override
    public IFormBuilderExt addDisplayBeforeEventExpression(final String name, final String content, final String expressionType, final String returnType, final String interpreter) throws InvalidFormDefinitionException {
        final String[] displayBeforeEventBehaviorParentsNames = { "widget", "group" };
        try {
            peek(displayBeforeEventBehaviorParentsNames);
        } catch (final InvalidFormDefinitionException e) {
            final String errorMessage = "The addition of a display-before-event behaviour is only supported on elements of type " + Arrays.asList(displayBeforeEventBehaviorParentsNames);
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.log(Level.SEVERE, errorMessage, e);
            }
            throw new InvalidFormDefinitionException(errorMessage, e);
        }
        final Element displayBeforeEventBehaviorElement = document.createElement("display-before-event");
        // Push first so the expression nests under display-before-event.
        push(displayBeforeEventBehaviorElement);
        addExpression(name, content, expressionType, returnType, interpreter);
        return this;
    }

    /**
     * Records which widgets the current widget or group depends on, and which of those also
     * trigger a refresh when they change.
     */
    @Override
    public IFormBuilderExt addWidgetDependency(final Set<String> dependsOnWidgetIds, final Set<String> widgetIdsTriggeringRefresh) throws InvalidFormDefinitionException {
        final String[] dependenciesParentsNames = { "widget", "group" };
        try {
            peek(dependenciesParentsNames);
        } catch (final InvalidFormDefinitionException e) {
            final String errorMessage = "The addition of a widget dependency is only supported on elements of type " + Arrays.asList(dependenciesParentsNames);
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.log(Level.SEVERE, errorMessage, e);
            }
            throw new InvalidFormDefinitionException(errorMessage, e);
        }
        // Both sets are required even if empty; an empty dependsOnWidgetIds still pushes a
        // dependencies element, just with no dependency children.
        checkArgNotNull("widget ids dependent on", dependsOnWidgetIds);
        checkArgNotNull("widget ids triggering refresh", widgetIdsTriggeringRefresh);

        // An existing dependencies child is reused, so several calls on one widget add to a single
        // list.
        Element dependenciesElement = findChildElement(currentElement, "dependencies");
        if (dependenciesElement == null) {
            dependenciesElement = document.createElement("dependencies");
        }
        push(dependenciesElement);

        // Only ids in dependsOnWidgetIds produce entries; with dependsOn {a, b} and triggering {b,
        // c}, a gets depends-on only, b also gets refresh-on-change true, and c is ignored. Entry
        // order follows the set's iteration order.
        for (final String dependsOnWidgetId : dependsOnWidgetIds) {
            final Element dependencyElement = document.createElement("dependency");
            addChild(dependencyElement, "depends-on", dependsOnWidgetId, true, true);
            if (widgetIdsTriggeringRefresh.contains(dependsOnWidgetId)) {
                addChild(dependencyElement, "refresh-on-change", Boolean.TRUE.toString(), true, true);
            }
            // push attaches the dependency under dependencies; resetting currentElement to its
            // parent right after keeps the next dependency a sibling instead of nesting it inside
            // this one, and leaves dependencies current when the loop ends.
            push(dependencyElement);
            // Reset current element to the dependencies one
            currentElement = (Element) dependencyElement.getParentNode();
        }
        return this;
    }

    /**
     * Adds the expression that recomputes a widget's list of available values after an event; only
     * a widget is accepted as parent, not a group.
     */
    @Override
    public IFormBuilderExt addAvailableValuesAfterEventExpression(final String name, final String content, final String expressionType, final String returnType, final String interpreter) throws InvalidFormDefinitionException {
        final String[] availableValuesExpressionParentsNames = { "widget" };
        try {
            peek(availableValuesExpressionParentsNames);
        } catch (final InvalidFormDefinitionException e) {
            final String errorMessage = "The addition of an available values after event expression is only supported on elements of type " + Arrays.asList(availableValuesExpressionParentsNames);
            if (LOGGER.isLoggable(Level.WARNING)) {
                LOGGER.log(Level.WARNING, errorMessage, e);
            }
            throw new InvalidFormDefinitionException(errorMessage, e);
        }
        // The same available-values-after-event container is shared with
        // addAvailableValueAfterEvent and addAvailableValuesAfterEventConnector, so it is reused
        // when already present.
        Element availableValuesAfterEvent = findChildElement(currentElement, "available-values-after-event");
        if (availableValuesAfterEvent == null) {
            availableValuesAfterEvent = document.createElement("available-values-after-event");
        }
        push(availableValuesAfterEvent);
        // Runs after the push, so the expression lands inside the container.
        addExpression(name, content, expressionType, returnType, interpreter);
        return this;
    }

    /**
     * Adds the expression that computes a new value for the widget or group after an event.
     */
    @Override
    public IFormBuilderExt addValueAfterEventExpression(final String name, final String content, final String expressionType, final String returnType, final String interpreter) throws InvalidFormDefinitionException {
        final String[] valueAfterEventParentsNames = { "widget", "group" };
        try {
            peek(valueAfterEventParentsNames);
        } catch (final InvalidFormDefinitionException e) {
            final String errorMessage = "The addition of an after event value is only supported on elements of type " + Arrays.asList(valueAfterEventParentsNames);
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.log(Level.SEVERE, errorMessage, e);
            }
            throw new InvalidFormDefinitionException(errorMessage, e);
        }
        // This container is also used by addValueAfterEventConnector, so an expression and a
        // connector on one widget end up under one value-after-event element.
        Element valueAfterEvent = findChildElement(currentElement, "value-after-event");
        if (valueAfterEvent == null) {
            valueAfterEvent = document.createElement("value-after-event");
        }
        push(valueAfterEvent);
        addExpression(name, content, expressionType, returnType, interpreter);
        return this;
    }

    /**
     * Adds one fixed label/value pair to the list of values offered after an event, building
     * available-values-after-event, then values-list, then available-value.
     */
    @Override
    public IFormBuilderExt addAvailableValueAfterEvent(final String label, final String value) throws InvalidFormDefinitionException {
        final String[] availableValuesParentsNames = { "widget" };
        try {
            peek(availableValuesParentsNames);
        } catch (final InvalidFormDefinitionException e) {
            final String errorMessage = "The addition of an available value after event is only supported on elements of type " + Arrays.asList(availableValuesParentsNames);
            if (LOGGER.isLoggable(Level.WARNING)) {
                LOGGER.log(Level.WARNING, errorMessage, e);
            }
            throw new InvalidFormDefinitionException(errorMessage, e);
        }
        // Only null is checked for label and value; empty strings are accepted and written as
        // empty children.
        checkArgNotNull("available value after event label", label);
        checkArgNotNull("available value after event", value);
        // Reused when present, so each call adds one more entry to the same container.
        Element availableValuesAfterEvent = findChildElement(currentElement, "available-values-after-event");
        if (availableValuesAfterEvent == null) {
            availableValuesAfterEvent = document.createElement("available-values-after-event");
        }
        push(availableValuesAfterEvent);

        // Looked up under the container just pushed, so repeated calls append pairs to a single
        // values-list rather than creating one list per pair.
        Element valuesListElement = findChildElement(currentElement, "values-list");
        if (valuesListElement == null) {
            valuesListElement = document.createElement("values-list");
        }
        push(valuesListElement);

        final Element availableValueElement = document.createElement("available-value");
        // Label and value are written as child elements in this order, with the same flag pair for
        // both.
        addChild(availableValueElement, "label", label, true, false);
        addChild(availableValueElement, "value", value, true, false);

        // Pushing the entry last leaves available-value current after the call.
        push(availableValueElement);
        return this;
    }

    /**
     * Attaches CSS style names to one column of a group's grid; groups are the only accepted
     * parent.
     */
    @Override
    public IFormBuilderExt addColumnStyles(final int column, final String styleNames) throws InvalidFormDefinitionException {
        final String[] columnStylesParentsNames = { "group" };
        try {
            peek(columnStylesParentsNames);
        } catch (final InvalidFormDefinitionException e) {
            final String errorMessage = "The addition of a column styles attribute is only supported on elements of type " + Arrays.asList(columnStylesParentsNames);
            if (LOGGER.isLoggable(Level.WARNING)) {
                LOGGER.log(Level.WARNING, errorMessage, e);
            }
            throw new InvalidFormDefinitionException(errorMessage, e);
        }
        checkArgNotNull("column styles column", column);
        checkArgNotNull("column styles value", styleNames);

        // One columns-styles container per group collects every column-style, whatever the column
        // number.
        Element columnsStylesElement = findChildElement(currentElement, "columns-styles");
        if (columnsStylesElement == null) {
            columnsStylesElement = document.createElement("columns-styles");
        }
        push(columnsStylesElement);

        final Element columnStylesElement = document.createElement("column-style");
        // The column index becomes an attribute and the style names the text; column 2 with "a b"
        // gives a column-style with column="2" and content "a b". No range check is made on the
        // index.
        columnStylesElement.setAttribute("column", Integer.toString(column));
        columnStylesElement.setTextContent(styleNames);
        push(columnStylesElement);

        return this;
    }

    /**
     * Row counterpart of addColumnStyles: style names for one row of a group's grid.
     */
    @Override
    public IFormBuilderExt addRowStyles(final int row, final String styleNames) throws InvalidFormDefinitionException {
        final String[] rowStylesParentsNames = { "group" };
        try {
            peek(rowStylesParentsNames);
        } catch (final InvalidFormDefinitionException e) {
            final String errorMessage = "The addition of a row styles attribute is only supported on elements of type " + Arrays.asList(rowStylesParentsNames);
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.log(Level.SEVERE, errorMessage, e);
            }
            throw new InvalidFormDefinitionException(errorMessage, e);
        }
        checkArgNotNull("row styles row", row);
        checkArgNotNull("row styles value", styleNames);

        // Reused when present, so each row-style call on a group appends to one rows-styles
        // element.
        Element rowsStylesElement = findChildElement(currentElement, "rows-styles");
        if (rowsStylesElement == null) {
            rowsStylesElement = document.createElement("rows-styles");
        }
        push(rowsStylesElement);

        final Element rowStylesElement = document.createElement("row-style");
        // Example: row 0 with "header" gives a row-style with row="0" and content "header";
        // negative or duplicate rows are not rejected.
        rowStylesElement.setAttribute("row", Integer.toString(row));
        rowStylesElement.setTextContent(styleNames);
        push(rowStylesElement);

        return this;
    }

    /**
     * Places the current widget or group in a cell of its enclosing group's grid, with optional
     * spans and cell styles.
     */
    @Override
    public IFormBuilderExt addWidgetPositionInGroup(final int rowInGroup, final int columnInGroup, final int rowSpan, final int colSpan, final String cellStyles) throws InvalidFormDefinitionException {
        final String[] widgetPositionParentsNames = { "widget", "group" };
        try {
            peek(widgetPositionParentsNames);
        } catch (final InvalidFormDefinitionException e) {
            final String errorMessage = "The addition of a widget position is only supported on elements of type " + Arrays.asList(widgetPositionParentsNames);
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.log(Level.SEVERE, errorMessage, e);
            }
            throw new InvalidFormDefinitionException(errorMessage, e);
        }

        final Element widgetPositionElement = document.createElement("widget-position");
        // Row and column are always written, including zero or negative values, since they are not
        // checked.
        addChild(widgetPositionElement, "row", Integer.toString(rowInGroup), true, true);
        addChild(widgetPositionElement, "column", Integer.toString(columnInGroup), true, true);
        // Spans of zero or less are left out; rowSpan 0 writes no rowspan, while rowSpan 2 writes
        // rowspan with text "2". colSpan follows the same rule.
        if (rowSpan > 0) {
            addChild(widgetPositionElement, "rowspan", Integer.toString(rowSpan), true, true);
        }
        if (colSpan > 0) {
            addChild(widgetPositionElement, "colspan", Integer.toString(colSpan), true, true);
        }
        // Unlike the numeric children, cellStyles is passed with both addChild flags false and is
        // not null-checked here.
        addChild(widgetPositionElement, "cell-style", cellStyles, false, false);

        // The position element is pushed only after all its children exist.
        push(widgetPositionElement);

        return this;
    }

    /**
     * Sets the form's redirection URL as an expression, together with a flag saying whether the
     * submission URL is passed along.
     */
    @Override
    public IFormBuilderExt addRedirectionURL(final String name, final String content, final String expressionType, final String returnType, final String interpreter, final boolean transmitSubmissionURL) throws InvalidFormDefinitionException {
        final String[] redirectionURLParentsNames = { "form" };
        try {
            peek(redirectionURLParentsNames);
        } catch (final InvalidFormDefinitionException e) {
            final String errorMessage = "The addition of a redirection URL element is only supported on elements of type " + Arrays.asList(redirectionURLParentsNames);
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.log(Level.SEVERE, errorMessage, e);
            }
            throw new InvalidFormDefinitionException(errorMessage, e);
        }
        // Shared with addRedirectionAction, so the URL and the redirection actions sit under one
        // redirection-url element.
        Element redirectionURLElement = findChildElement(currentElement, "redirection-url");
        if (redirectionURLElement == null) {
            redirectionURLElement = document.createElement("redirection-url");
        }
        push(redirectionURLElement);

        final Element transmitSubmissionURLElement = document.createElement("transmit-submission-url");
        transmitSubmissionURLElement.setTextContent(Boolean.toString(transmitSubmissionURL));
        // Attached with the DOM's appendChild rather than push, so it is added as a plain child of
        // redirection-url and the next push still targets redirection-url.
        redirectionURLElement.appendChild(transmitSubmissionURLElement);

        final Element urlElement = document.createElement("url");
        // url is pushed under redirection-url, and addExpression then writes the URL expression
        // inside it.
        push(urlElement);

        addExpression(name, content, expressionType, returnType, interpreter);
        return this;
    }

    /**
     * Adds an action to the form's redirection, typed by the ActionType and optionally describing
     * a variable, its type and an operator.
     */
    @Override
    public IFormBuilderExt addRedirectionAction(final ActionType actionType, final String variableName, final String variableType, final String operator, final String operatorInputType) throws InvalidFormDefinitionException {
        final String[] redirectionActionParentsNames = { "form" };
        try {
            peek(redirectionActionParentsNames);
        } catch (final InvalidFormDefinitionException e) {
            final String errorMessage = "The addition of a redirection URL action element is only supported on elements of type " + Arrays.asList(redirectionActionParentsNames);
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.log(Level.SEVERE, errorMessage, e);
            }
            throw new InvalidFormDefinitionException(errorMessage, e);
        }
        // Only the action type is required; the variable, type, operator and input type arguments
        // are passed to addChild without a null check.
        checkArgNotNull("action type", actionType);
        Element redirectionURLElement = findChildElement(currentElement, "redirection-url");
        if (redirectionURLElement == null) {
            redirectionURLElement = document.createElement("redirection-url");
        }
        push(redirectionURLElement);

        // Looked up under redirection-url after that element is pushed, so all redirection actions
        // share one actions list.
        Element actionsElement = findChildElement(currentElement, "actions");
        if (actionsElement == null) {
            actionsElement = document.createElement("actions");
        }
        push(actionsElement);

        final Element actionElement = document.createElement("action");
        // The attribute holds the enum constant's name() exactly as declared, independent of any
        // toString override.
        actionElement.setAttribute("type", actionType.name());

        addChild(actionElement, "variable", variableName, false, true);
        addChild(actionElement, "variable-type", variableType, false, true);
        addChild(actionElement, "operator", operator, false, true);
        addChild(actionElement, "input-type", operatorInputType, false, true);
        // Leaving the action current is what lets addRedirectionActionExpression, which peeks for
        // action, add its expression next.
        push(actionElement);

        return this;
    }

    /**
     * Adds an expression to the action most recently created by addRedirectionAction; it creates
     * no wrapper of its own.
     */
    @Override
    public IFormBuilderExt addRedirectionActionExpression(final String name, final String content, final String expressionType, final String returnType, final String interpreter) throws InvalidFormDefinitionException {
        final String[] redirectionActionParentsNames = { "action" };
        try {
            peek(redirectionActionParentsNames);
        } catch (final InvalidFormDefinitionException e) {
            final String errorMessage = "The addition only supports action elements" + Arrays.asList(redirectionActionParentsNames);
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.log(Level.SEVERE, errorMessage, e);
            }
            throw new InvalidFormDefinitionException(errorMessage, e);
        }
        // With no intermediate element, the expression goes straight into the current action.
        addExpression(name, content, expressionType, returnType, interpreter);
        return this;
    }

    /**
     * Adds a connector that supplies the initial value of a widget or group, nesting it under
     * initial-value and then connectors.
     */
    @Override
    public IFormBuilderExt addInitialValueConnector(final String connectorID, final String connectorVersion, final String connectorName, final boolean throwingException) throws InvalidFormDefinitionException {
        final String[] initialValueParentsNames = { "widget", "group" };
        try {
            peek(initialValueParentsNames);
        } catch (final InvalidFormDefinitionException e) {
            final String errorMessage = "The addition of an initial value connector is only supported on elements of type " + Arrays.asList(initialValueParentsNames);
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.log(Level.SEVERE, errorMessage, e);
            }
            throw new InvalidFormDefinitionException(errorMessage, e);
        }
        // Arguments are checked before any element is created, so invalid input leaves the
        // document unchanged by this call.
        checkConnectorArgs(connectorID, connectorVersion, connectorName);

        // initial-value and its connectors list are each reused when present, so several
        // initial-value connectors accumulate in one list.
        Element initialValueElement = findChildElement(currentElement, "initial-value");
        if (initialValueElement == null) {
            initialValueElement = document.createElement("initial-value");
        }
        push(initialValueElement);

        Element connectorsElement = findChildElement(currentElement, "connectors");
        if (connectorsElement == null) {
            connectorsElement = document.createElement("connectors");
        }
        push(connectorsElement);

        // addConnector builds and pushes the connector itself, leaving it current for parameter
        // and output calls.
        return addConnector(connectorID, connectorVersion, connectorName, throwingException);
    }

    /**
     * Checks ID, then version, then name, each for null and then for empty; the first failure
     * stops the checks, so with a null ID the version and name are never examined.
     */
    private void checkConnectorArgs(final String connectorID, final String connectorVersion, final String connectorName) throws InvalidFormDefinitionException {
        String message = "connector ID";
        checkArgNotNull(message, connectorID);
        checkStringNotEmpty(message, connectorID);

        message = "connector Version";
        checkArgNotNull(message, connectorVersion);
        checkStringNotEmpty(message, connectorVersion);

        message = "connector Name";
        checkArgNotNull(message, connectorName);
        checkStringNotEmpty(message, connectorName);
    }

    /**
     * Same nesting as addInitialValueConnector, but under value-after-event, which
     * addValueAfterEventExpression also uses.
     */
    @Override
    public IFormBuilderExt addValueAfterEventConnector(final String connectorID, final String connectorVersion, final String connectorName, final boolean throwingException) throws InvalidFormDefinitionException {
        final String[] valueAfterEventParentsNames = { "widget", "group" };
        try {
            peek(valueAfterEventParentsNames);
        } catch (final InvalidFormDefinitionException e) {
            final String errorMessage = "The addition of a value after event connector is only supported on elements of type " + Arrays.asList(valueAfterEventParentsNames);
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.log(Level.SEVERE, errorMessage, e);
            }
            throw new InvalidFormDefinitionException(errorMessage, e);
        }
        // Validation first, so a bad ID, version or name fails before value-after-event is
        // touched.
        checkConnectorArgs(connectorID, connectorVersion, connectorName);

        Element valueAfterEvent = findChildElement(currentElement, "value-after-event");
        if (valueAfterEvent == null) {
            valueAfterEvent = document.createElement("value-after-event");
        }
        push(valueAfterEvent);

        // The connectors list is looked up inside value-after-event, not on the widget, keeping
        // these connectors separate from the initial-value ones.
        Element connectorsElement = findChildElement(currentElement, "connectors");
        if (connectorsElement == null) {
            connectorsElement = document.createElement("connectors");
        }
        push(connectorsElement);

        return addConnector(connectorID, connectorVersion, connectorName, throwingException);
    }

    /**
     * Adds a connector supplying a widget's available values, under available-values and then
     * connectors; groups are not accepted.
     */
    @Override
    public IFormBuilderExt addAvailableValuesConnector(final String connectorID, final String connectorVersion, final String connectorName, final boolean throwingException) throws InvalidFormDefinitionException {
        final String[] availableValuesExpressionParentsNames = { "widget" };
        try {
            peek(availableValuesExpressionParentsNames);
        } catch (final InvalidFormDefinitionException e) {
            final String errorMessage = "The addition of an available values connector is only supported on elements of type " + Arrays.asList(availableValuesExpressionParentsNames);
            if (LOGGER.isLoggable(Level.WARNING)) {
                LOGGER.log(Level.WARNING, errorMessage, e);
            }
            throw new InvalidFormDefinitionException(errorMessage, e);
        }
        checkConnectorArgs(connectorID, connectorVersion, connectorName);

        // Reused when present, so several available-values connectors share one container and one
        // list.
        Element availableValuesElement = findChildElement(currentElement, "available-values");
        if (availableValuesElement == null) {
            availableValuesElement = document.createElement("available-values");
        }
        push(availableValuesElement);

        Element connectorsElement = findChildElement(currentElement, "connectors");
        if (connectorsElement == null) {
            connectorsElement = document.createElement("connectors");
        }
        push(connectorsElement);

        return addConnector(connectorID, connectorVersion, connectorName, throwingException);
    }

    /**
     * Adds a connector that recomputes a widget's available values after an event, under the
     * container shared with addAvailableValuesAfterEventExpression and
     * addAvailableValueAfterEvent.
     */
    @Override
    public IFormBuilderExt addAvailableValuesAfterEventConnector(final String connectorID, final String connectorVersion, final String connectorName, final boolean throwingException) throws InvalidFormDefinitionException {
        final String[] availableValuesExpressionParentsNames = { "widget" };
        try {
            peek(availableValuesExpressionParentsNames);
        } catch (final InvalidFormDefinitionException e) {
            final String errorMessage = "The addition of an available values after event connector is only supported on elements of type " + Arrays.asList(availableValuesExpressionParentsNames);
            if (LOGGER.isLoggable(Level.WARNING)) {
                LOGGER.log(Level.WARNING, errorMessage, e);
            }
            throw new InvalidFormDefinitionException(errorMessage, e);
        }
        checkConnectorArgs(connectorID, connectorVersion, connectorName);

        // Reused if an expression or fixed values were already added, so all after-event sources
        // of one widget sit under one element.
        Element availableValuesAfterEvent = findChildElement(currentElement, "available-values-after-event");
        if (availableValuesAfterEvent == null) {
            availableValuesAfterEvent = document.createElement("available-values-after-event");
        }
        push(availableValuesAfterEvent);

        Element connectorsElement = findChildElement(currentElement, "connectors");
        if (connectorsElement == null) {
            connectorsElement = document.createElement("connectors");
        }
        push(connectorsElement);

        return addConnector(connectorID, connectorVersion, connectorName, throwingException);
    }

    /**
     * Shorter overload: delegates with a null submit button id, so no particular button is named.
     */
    @Override
    public IFormBuilderExt addActionConnector(final String connectorID, final String connectorVersion, final String connectorName, final boolean throwingException) throws InvalidFormDefinitionException {
        return addActionConnector(connectorID, connectorVersion, connectorName, throwingException, null);
    }

    /**
     * Adds a page action of type EXECUTE_CONNECTOR holding the connector, optionally tied to a
     * submit button id.
     */
    @Override
    public IFormBuilderExt addActionConnector(final String connectorID, final String connectorVersion, final String connectorName, final boolean throwingException, final String submitButtonId) throws InvalidFormDefinitionException {
        final String[] actionsParentsNames = { "page" };
        try {
            peek(actionsParentsNames);
        } catch (final InvalidFormDefinitionException e) {
            final String errorMessage = "The addition of an action connector is only supported on elements of type " + Arrays.asList(actionsParentsNames);
            if (LOGGER.isLoggable(Level.WARNING)) {
                LOGGER.log(Level.WARNING, errorMessage, e);
            }
            throw new InvalidFormDefinitionException(errorMessage, e);
        }
        checkConnectorArgs(connectorID, connectorVersion, connectorName);

        // All actions of a page share one actions list, reused when it already exists.
        Element actionsElement = findChildElement(currentElement, "actions");
        if (actionsElement == null) {
            actionsElement = document.createElement("actions");
        }
        push(actionsElement);

        final Element actionElement = document.createElement("action");
        // The type is fixed here; callers cannot pick another ActionType through this method.
        actionElement.setAttribute("type", ActionType.EXECUTE_CONNECTOR.name());
        // The shorter overload reaches this with null, so the submit-button value goes through
        // addChild unchecked.
        addChild(actionElement, "submit-button", submitButtonId, false, true);
        push(actionElement);

        // The connector is nested in the action that was just pushed.
        return addConnector(connectorID, connectorVersion, connectorName, throwingException);
    }

    /**
     * Adds a connector that runs at form level, placed in a connectors list directly under the
     * form.
     */
    @Override
    public IFormBuilderExt addFormConnector(final String connectorID, final String connectorVersion, final String connectorName, final boolean throwingException) throws InvalidFormDefinitionException {
        final String[] formParentsNames = { "form" };
        try {
            peek(formParentsNames);
        } catch (final InvalidFormDefinitionException e) {
            final String errorMessage = "The addition of an page flow connector is only supported on elements of type " + Arrays.asList(formParentsNames);
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.log(Level.SEVERE, errorMessage, e);
            }
            throw new InvalidFormDefinitionException(errorMessage, e);
        }
        checkConnectorArgs(connectorID, connectorVersion, connectorName);

        // Reused when present so all form-level connectors share one list.
        Element connectorsElement = findChildElement(currentElement, "connectors");
        if (connectorsElement == null) {
            connectorsElement = document.createElement("connectors");
        }
        push(connectorsElement);

        return addConnector(connectorID, connectorVersion, connectorName, throwingException);
    }

    /**
     * Builds the connector element shared by every connector method above; it runs no parent
     * check, so callers must have pushed the right connectors container first.
     */
    protected IFormBuilderExt addConnector(final String connectorID, final String connectorVersion, final String connectorName, final boolean throwingException) throws InvalidFormDefinitionException {
        final Element connectorElement = document.createElement("connector");

        // ID, version, name and the throw flag are written as children in this order; the flag
        // becomes "true" or "false".
        addChild(connectorElement, "id", connectorID, true, true);
        addChild(connectorElement, "version", connectorVersion, true, true);
        addChild(connectorElement, "name", connectorName, true, true);
        addChild(connectorElement, "throw-exception", Boolean.toString(throwingException), true, true);

        // Leaving the connector current lets addConnectorInputParameterExpression and
        // addConnectorOutputOperation, which peek for connector, follow directly.
        push(connectorElement);
        return this;
    }

    /**
     * Adds one named input to the current connector, with its value given as an expression.
     */
    @Override
    public IFormBuilderExt addConnectorInputParameterExpression(final String inputName, final String name, final String content, final String expressionType, final String returnType, final String interpreter) throws InvalidFormDefinitionException {
        final String[] parameterParentsNames = { "connector" };
        try {
            peek(parameterParentsNames);
        } catch (final InvalidFormDefinitionException e) {
            final String errorMessage = "The addition of an input parameter is only supported on elements of type " + Arrays.asList(parameterParentsNames);
            if (LOGGER.isLoggable(Level.WARNING)) {
                LOGGER.log(Level.WARNING, errorMessage, e);
            }
            throw new InvalidFormDefinitionException(errorMessage, e);
        }
        String message = "Connector setter name";
        checkArgNotNull(message, inputName);
        // The emptiness check runs on the trimmed name, so "   " is rejected, but the attribute
        // below stores the untrimmed input; "  x " is kept as "  x ".
        checkStringNotEmpty(message, inputName.trim());

        // All inputs of one connector share one input-parameters list, reused when present.
        Element parametersElement = findChildElement(currentElement, "input-parameters");
        if (parametersElement == null) {
            parametersElement = document.createElement("input-parameters");
        }
        push(parametersElement);

        final Element parameterElement = document.createElement("input-parameter");
        parameterElement.setAttribute("name", inputName);
        // The parameter is pushed before addExpression so the expression becomes its value.
        push(parameterElement);

        addExpression(name, content, expressionType, returnType, interpreter);
        return this;
    }

    /**
     * Adds an output operation to the current connector, typed by operationType and optionally
     * naming a variable, its type, an operator and an input type.
     */
    @Override
    public IFormBuilderExt addConnectorOutputOperation(final String operationType, final String variableName, final String variableType, final String operator, final String operatorInputType) throws InvalidFormDefinitionException {
        final String[] parameterParentsNames = { "connector" };
        try {
            peek(parameterParentsNames);
        } catch (final InvalidFormDefinitionException e) {
            final String errorMessage = "The addition of an input parameter is only supported on elements of type " + Arrays.asList(parameterParentsNames);
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.log(Level.SEVERE, errorMessage, e);
            }
            throw new InvalidFormDefinitionException(errorMessage, e);
        }
        // Only the operation type is required, and it must be neither null nor empty.
        checkArgNotNull("operation type", operationType);
        checkStringNotEmpty("operation type", operationType);

        // One output-operations list per connector, reused when present.
        Element operationsElement = findChildElement(currentElement, "output-operations");
        if (operationsElement == null) {
            operationsElement = document.createElement("output-operations");
        }
        push(operationsElement);

        final Element operationElement = document.createElement("output-operation");
        operationElement.setAttribute("type", operationType);
        // Unlike addConnector, the element is pushed before its children are added; the DOM node
        // is live, so the children still appear in the written document, and the operation stays
        // current for addOperationExpression.
        push(operationElement);

        addChild(operationElement, "variable", variableName, false, true);
        addChild(operationElement, "variable-type", variableType, false, true);
        addChild(operationElement, "operator", operator, false, true);
        addChild(operationElement, "input-type", operatorInputType, false, true);

        return this;
    }

    /**
     * Adds the expression of the current output operation; the declared return type is
     * IFormBuilder, so a caller chaining on the result needs a cast to reach the extension methods
     * again.
     */
    @Override
    public IFormBuilder addOperationExpression(final String name, final String content, final String expressionType, final String returnType, final String interpreter) throws InvalidFormDefinitionException {
        final String[] operationParentsNames = { "output-operation" };
        try {
            peek(operationParentsNames);
        } catch (final InvalidFormDefinitionException e) {
            final String errorMessage = "The addition of an operation expression is only supported on elements of type " + Arrays.asList(operationParentsNames);
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.log(Level.SEVERE, errorMessage, e);
            }
            throw new InvalidFormDefinitionException(errorMessage, e);
        }
        // No wrapper is created; the expression goes directly into the output-operation that peek
        // just confirmed.
        addExpression(name, content, expressionType, returnType, interpreter);
        return this;
    }
}
