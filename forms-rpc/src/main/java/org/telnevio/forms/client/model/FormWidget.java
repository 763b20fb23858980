/*
 * Carries what the form definition says about one widget: layout and styles, plus the expressions
 * and connectors that give its label, initial value, available values and display conditions.
 * Event fields come in pairs, an expression and a list of connectors. When a widget changes,
 * FormsServletExt runs the connectors first so their outputs land in the transient data, then
 * resolves the expression. childWidgets forms a tree that the servlet walks depth first to find a
 * widget by id. The constructor sets only its nine arguments; the rest stay null, false or zero
 * until their setters run.
 */
package org.telnevio.forms.client.model;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Widget of a form page, as read from the form definition
 */
public class FormWidget extends ReducedFormWidget {

    /**
     * Widget kind: TEXTBOX, LISTBOX, TABLE or WIDGETS_GROUP.
     */
    private WidgetType type;

    private int maxLength;

    private int maxHeight;

    private String style;

    private String labelStyle;

    private String inputStyle;

    /**
     * Where the label sits around the widget: TOP, BOTTOM, LEFT or RIGHT.
     */
    private ItemPosition labelPosition;

    private boolean mandatory;

    private boolean viewPageWidget;

    private boolean readOnly;

    private boolean multiple;

    private boolean allowHTMLInLabel;

    private Expression labelExpression;

    private Expression titleExpression;

    private Expression initialValueExpression;

    private Expression displayConditionExpression;

    /**
     * Connectors tied to the initial value expression; set only through setInitialValueConnectors.
     */
    private List<Connector> initialValueConnectors;

    /**
     * Fixed available values read from the definition, kept apart from the after-event ones.
     */
    private List<ReducedFormFieldAvailableValue> availableValues;

    private Expression availableValuesExpression;

    private List<Connector> availableValuesConnectors;

    /**
     * Fixed list the servlet returns as is when availableValuesAfterEventExpression is null, after
     * still running availableValuesAfterEventConnectors. For a table widget it becomes the single
     * row of the result. It can itself be null, and then the client gets null.
     */
    private List<ReducedFormFieldAvailableValue> availableValuesAfterEvent;

    /**
     * When set, the servlet resolves it and converts the result. A map gives one value per entry,
     * with the key as label and the value as value, so {"Paris"="FR"} gives label Paris and value
     * FR. A collection gives one value per element, used as both label and value. For a table the
     * result must be a collection of rows, each converted the same way.
     */
    private Expression availableValuesAfterEventExpression;

    /**
     * Run in list order before the expression above, whether or not that expression is set; a null
     * list runs none.
     */
    private List<Connector> availableValuesAfterEventConnectors;

    /**
     * Resolved after valueAfterEventConnectors. Its result becomes the field's new value, with the
     * result's class name as value type, or both null when the result is null.
     */
    private Expression valueAfterEventExpression;

    /**
     * Their outputs go into the transient data before valueAfterEventExpression is resolved; a
     * null list runs none.
     */
    private List<Connector> valueAfterEventConnectors;

    private Expression displayBeforeEventExpression;

    private Expression displayAfterEventExpression;

    /**
     * Widget ids, stored and returned as the caller gives them.
     */
    private Set<String> dependsOnWidgets;

    private Set<String> isUpdatedByWidgets;

    /**
     * Set alongside minInstancesExpression; both are stored unevaluated.
     */
    private Expression maxInstancesExpression;

    private Expression minInstancesExpression;

    private Expression addItemLabelExpression;

    private Expression addItemTitleExpression;

    private String addItemLabelStyle;

    private Expression removeItemLabelExpression;

    private Expression removeItemTitleExpression;

    private String removeItemLabelStyle;

    private String iteratorName;

    /**
     * Style names keyed by Integer, stored as the caller gives them; columnsStyles has the same
     * shape.
     */
    private Map<Integer, String> rowsStyles;

    private Map<Integer, String> columnsStyles;

    /**
     * Cell this widget takes in its parent group's grid: row, column, spans and cell styles.
     */
    private WidgetPosition widgetPositionInGroup;

    /**
     * Children of a group. findWidget in the servlet searches each child's whole subtree before
     * the next sibling, so when ids repeat, the first in depth-first order is the one found.
     */
    private List<FormWidget> childWidgets;

    public FormWidget() {
    }

    /**
     * Only the id goes to ReducedFormWidget; findWidget compares that id with the one the client
     * sends for the changed widget.
     */
    public FormWidget(final String id, final int maxLength, final int maxHeight, final WidgetType type, final String style, final String labelStyle,
            final String inputStyle, final ItemPosition labelPosition, final boolean mandatory) {
        super(id);
        this.type = type;
        this.maxLength = maxLength;
        this.maxHeight = maxHeight;
        this.style = style;
        this.labelStyle = labelStyle;
        this.inputStyle = inputStyle;
        this.labelPosition = labelPosition;
        this.mandatory = mandatory;
    }

    public WidgetType getType() {
        return type;
    }

    public void setViewPageWidget(final boolean viewPageWidget) {
        this.viewPageWidget = viewPageWidget;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(final boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isMultiple() {
        return multiple;
    }

    public void setMultiple(final boolean multiple) {
        this.multiple = multiple;
    }

    public void setAllowHTMLInLabel(final boolean allowHTMLInLabel) {
        this.allowHTMLInLabel = allowHTMLInLabel;
    }

    public void setLabelExpression(final Expression labelExpression) {
        this.labelExpression = labelExpression;
    }

    public void setTitleExpression(final Expression titleExpression) {
        this.titleExpression = titleExpression;
    }

    public void setInitialValueExpression(final Expression initialValueExpression) {
        this.initialValueExpression = initialValueExpression;
    }

    public void setDisplayConditionExpression(final Expression displayConditionExpression) {
        this.displayConditionExpression = displayConditionExpression;
    }

    public void setInitialValueConnectors(final List<Connector> initialValueConnectors) {
        this.initialValueConnectors = initialValueConnectors;
    }

    public void setAvailableValues(final List<ReducedFormFieldAvailableValue> availableValues) {
        this.availableValues = availableValues;
    }

    public void setAvailableValuesExpression(final Expression availableValuesExpression) {
        this.availableValuesExpression = availableValuesExpression;
    }

    public void setAvailableValuesConnectors(final List<Connector> availableValuesConnectors) {
        this.availableValuesConnectors = availableValuesConnectors;
    }

    public List<ReducedFormFieldAvailableValue> getAvailableValuesAfterEvent() {
        return availableValuesAfterEvent;
    }

    public void setAvailableValuesAfterEvent(final List<ReducedFormFieldAvailableValue> availableValuesAfterEvent) {
        this.availableValuesAfterEvent = availableValuesAfterEvent;
    }

    public Expression getAvailableValuesAfterEventExpression() {
        return availableValuesAfterEventExpression;
    }

    public void setAvailableValuesAfterEventExpression(final Expression availableValuesAfterEventExpression) {
        this.availableValuesAfterEventExpression = availableValuesAfterEventExpression;
    }

    public List<Connector> getAvailableValuesAfterEventConnectors() {
        return availableValuesAfterEventConnectors;
    }

    public void setAvailableValuesAfterEventConnectors(final List<Connector> availableValuesAfterEventConnectors) {
        this.availableValuesAfterEventConnectors = availableValuesAfterEventConnectors;
    }

    public Expression getValueAfterEventExpression() {
        return valueAfterEventExpression;
    }

    public void setValueAfterEventExpression(final Expression valueAfterEventExpression) {
        this.valueAfterEventExpression = valueAfterEventExpression;
    }

    public List<Connector> getValueAfterEventConnectors() {
        return valueAfterEventConnectors;
    }

    public void setValueAfterEventConnectors(final List<Connector> valueAfterEventConnectors) {
        this.valueAfterEventConnectors = valueAfterEventConnectors;
    }

    public void setDisplayBeforeEventExpression(final Expression displayBeforeEventExpression) {
        this.displayBeforeEventExpression = displayBeforeEventExpression;
    }

    public Expression getDisplayAfterEventExpression() {
        return displayAfterEventExpression;
    }

    public void setDisplayAfterEventExpression(final Expression displayAfterEventExpression) {
        this.displayAfterEventExpression = displayAfterEventExpression;
    }

    public Set<String> getDependsOnWidgets() {
        return dependsOnWidgets;
    }

    public void setDependsOnWidgets(final Set<String> dependsOnWidgets) {
        this.dependsOnWidgets = dependsOnWidgets;
    }

    public Set<String> getIsUpdatedByWidgets() {
        return isUpdatedByWidgets;
    }

    public void setIsUpdatedByWidgets(final Set<String> isUpdatedByWidgets) {
        this.isUpdatedByWidgets = isUpdatedByWidgets;
    }

    public void setMaxInstancesExpression(final Expression maxInstancesExpression) {
        this.maxInstancesExpression = maxInstancesExpression;
    }

    public Expression getMinInstancesExpression() {
        return minInstancesExpression;
    }

    public void setMinInstancesExpression(final Expression minInstancesExpression) {
        this.minInstancesExpression = minInstancesExpression;
    }

    public void setAddItemLabelExpression(final Expression addItemLabelExpression) {
        this.addItemLabelExpression = addItemLabelExpression;
    }

    public void setAddItemTitleExpression(final Expression addItemTitleExpression) {
        this.addItemTitleExpression = addItemTitleExpression;
    }

    public void setAddItemLabelStyle(final String addItemLabelStyle) {
        this.addItemLabelStyle = addItemLabelStyle;
    }

    public void setRemoveItemLabelExpression(final Expression removeItemLabelExpression) {
        this.removeItemLabelExpression = removeItemLabelExpression;
    }

    public void setRemoveItemTitleExpression(final Expression removeItemTitleExpression) {
        this.removeItemTitleExpression = removeItemTitleExpression;
    }

    public String getRemoveItemLabelStyle() {
        return removeItemLabelStyle;
    }

    public void setRemoveItemLabelStyle(final String removeItemLabelStyle) {
        this.removeItemLabelStyle = removeItemLabelStyle;
    }

    public String getIteratorName() {
        return iteratorName;
    }

    public void setIteratorName(final String iteratorName) {
        this.iteratorName = iteratorName;
    }

    public Map<Integer, String> getRowsStyles() {
        return rowsStyles;
    }

    public void setRowsStyles(final Map<Integer, String> rowsStyles) {
        this.rowsStyles = rowsStyles;
    }

    public void setColumnsStyles(final Map<Integer, String> columnsStyles) {
        this.columnsStyles = columnsStyles;
    }

    public WidgetPosition getWidgetPositionInGroup() {
        return widgetPositionInGroup;
    }

    public void setWidgetPositionInGroup(final WidgetPosition widgetPositionInGroup) {
        this.widgetPositionInGroup = widgetPositionInGroup;
    }

    public List<FormWidget> getChildWidgets() {
        return childWidgets;
    }

    public void setChildWidgets(final List<FormWidget> childWidgets) {
        this.childWidgets = childWidgets;
    }
}
