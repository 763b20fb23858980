/*
 * Extends the base XML widget builder so that widgets, widget groups and actions read from a form
 * definition also carry connectors and the extra settings for repeated, positioned and
 * event-dependent widgets. getPageWidgets selects the top-level widget and group elements of a
 * page and sends each to parseWidget or parseWidgetsGroup. Groups recurse through
 * parseChildWidgets, which uses the same dispatch for nested elements. Both widget paths end in
 * parseCommonAttributes, which sets the multiple flag, position, dependencies and
 * value-after-event data. Connectors are parsed through the xmlConnectorsUtil field and
 * expressions through the inherited xmlExpressionsUtil; getRedirectionActions and parseAction
 * attach the connector declared on each action.
 */
package org.telnevio.forms.server.accessor.widget.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.telnevio.forms.client.model.Connector;
import org.telnevio.forms.client.model.FormAction;
import org.telnevio.forms.client.model.FormWidget;
import org.telnevio.forms.client.model.ReducedFormWidget;
import org.telnevio.forms.client.model.WidgetPosition;
import org.telnevio.forms.client.model.WidgetType;
import org.telnevio.forms.server.accessor.widget.IXMLWidgetBuilderExt;
import org.telnevio.forms.server.exception.InvalidFormDefinitionException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of the {@link IXMLWidgetBuilderExt} interface to get the widgets defined in the pages or layout definition XML file.
 */
public class XMLWidgetBuilderExtImpl extends XMLWidgetBuilderImpl implements IXMLWidgetBuilderExt {

    private static Logger LOGGER = Logger.getLogger(XMLWidgetBuilderExtImpl.class.getName());

    /**
     * Protected and not final, so a subclass can replace it; every connector parse in this class
     * goes through this one instance.
     */
    protected XMLConnectorsUtil xmlConnectorsUtil = new XMLConnectorsUtil();

    @Override
    public List<FormAction> getRedirectionActions(final Node parentNode) throws InvalidFormDefinitionException {
        final List<FormAction> actions = new ArrayList<FormAction>();

        // Relative to the given node, so only actions nested under redirection-url/actions are
        // collected.
        final String actionsXpath = "redirection-url/actions/action";
        final NodeList actionNodes = getNodeListByXpath(parentNode, actionsXpath);
        // A null list fails the whole call with an exception, whereas getPageWidgets logs the same
        // case and returns an empty list.
        if (actionNodes == null) {
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.log(Level.SEVERE, "Failed to parse the form definition file. query : " + actionsXpath);
            }
            throw new InvalidFormDefinitionException("The actions were not found in the forms definition file");
        } else {
            for (int i = 0; i < actionNodes.getLength(); i++) {
                final Node actionNode = actionNodes.item(i);
                // Dispatches to the parseAction override below, so each action also gets its
                // connector when one is declared.
                actions.add(parseAction(actionNode));
            }
        }
        return actions;
    }

    @Override
    public List<FormWidget> getPageWidgets(final Node pageNode, final boolean isEditMode) {

        final List<FormWidget> widgets = new ArrayList<FormWidget>();

        // XPath union: widget and group elements come back together in document order, so the
        // returned list keeps the order of the page definition.
        final String xpath = "widgets/widget | widgets/group";
        final NodeList widgetNodes = getNodeListByXpath(pageNode, xpath);
        if (widgetNodes == null) {
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.log(Level.SEVERE, "Failed to parse the form definition file. query : " + xpath);
            }
        } else {
            for (int i = 0; i < widgetNodes.getLength(); i++) {
                final Node widgetNode = widgetNodes.item(i);
                try {
                    FormWidget widget = null;
                    // Anything not named 'widget' is taken as a group, which holds because the
                    // query selects only these two element names.
                    if (widgetNode.getNodeName().equals("widget")) {
                        widget = parseWidget(widgetNode, isEditMode);
                    } else {
                        widget = parseWidgetsGroup(widgetNode, isEditMode);
                    }
                    // Set after parsing, so these flags win over anything the parsers set; with
                    // isEditMode false every top-level widget is marked as a view-page widget and
                    // forced read-only.
                    widget.setViewPageWidget(!isEditMode);
                    if (!isEditMode) {
                        widget.setReadOnly(true);
                    }
                    widgets.add(widget);
                } catch (final InvalidFormDefinitionException e) {
                    if (LOGGER.isLoggable(Level.SEVERE)) {
                        LOGGER.log(Level.SEVERE, "invalid widget definition", e);
                    }
                }
            }
        }

        return widgets;
    }

    @Override
    protected FormWidget parseWidget(final Node widgetNode, final boolean isEditMode) throws InvalidFormDefinitionException {
        // The base class builds the widget first; this override then adds connectors and
        // after-event available values, and finishes with the common attributes.
        final FormWidget formWidget = super.parseWidget(widgetNode, isEditMode);

        // Only the connectors under available-values are read here.
        final Node availableValuesConnectorsNode = getNodeByXpath(widgetNode, "available-values/connectors");
        if (availableValuesConnectorsNode != null) {
            formWidget.setAvailableValuesConnectors(xmlConnectorsUtil.parseConnectorsList(availableValuesConnectorsNode));
        }
        final Node availableValuesAfterEventParentNode = getNodeByXpath(widgetNode, "available-values-after-event");
        if (availableValuesAfterEventParentNode != null) {
            // Walks the direct children, so text and whitespace nodes are visited too and simply
            // match none of the three names.
            final NodeList availableValuesAfterEventNodes = availableValuesAfterEventParentNode.getChildNodes();
            for (int i = 0; i < availableValuesAfterEventNodes.getLength(); i++) {
                final Node availableValuesAfterEventNode = availableValuesAfterEventNodes.item(i);
                if ("expression".equals(availableValuesAfterEventNode.getNodeName())) {
                    // The enclosing available-values-after-event element is passed rather than the
                    // 'expression' child, in the same way label or title elements are passed
                    // elsewhere.
                    formWidget
                            .setAvailableValuesAfterEventExpression(xmlExpressionsUtil.parseExpression(formWidget.getId(), availableValuesAfterEventParentNode));
                } else if ("values-list".equals(availableValuesAfterEventNode.getNodeName())) {
                    formWidget.setAvailableValuesAfterEvent(getAvailableValues(formWidget.getId(), availableValuesAfterEventNode));
                } else if ("connectors".equals(availableValuesAfterEventNode.getNodeName())) {
                    formWidget.setAvailableValuesAfterEventConnectors(xmlConnectorsUtil.parseConnectorsList(availableValuesAfterEventNode));
                }
            }
        }

        // Runs last so the multiple flag, position and dependency data are applied to the fully
        // built widget.
        parseCommonAttributes(widgetNode, formWidget);

        return formWidget;
    }

    /**
     * Builds a WIDGETS_GROUP widget directly, without the base widget parser, then adds label,
     * title, initial value, display condition, row and column styles, the common attributes and,
     * last, the child widgets.
     */
    protected FormWidget parseWidgetsGroup(final Node groupNode, final boolean isEditMode) throws InvalidFormDefinitionException {
        final String id = getStringByXpath(groupNode, "@id");
        final String styleNames = getStringByXpath(groupNode, "style");
        final String labelStyleNames = getStringByXpath(groupNode, "label-style");
        final String inputStyleNames = getStringByXpath(groupNode, "input-style");
        final ReducedFormWidget.ItemPosition labelPosition = getItemPositionValue(getNodeByXpath(groupNode, "label-position"));
        final FormWidget groupWidget = new FormWidget(id, 0, 0, WidgetType.WIDGETS_GROUP, styleNames, labelStyleNames, inputStyleNames, labelPosition, false);

        final Node labelNode = getNodeByXpath(groupNode, "label");
        if (labelNode != null) {
            groupWidget.setLabelExpression(xmlExpressionsUtil.parseExpression(id, labelNode));
        }
        final Node titleNode = getNodeByXpath(groupNode, "title");
        if (titleNode != null) {
            groupWidget.setTitleExpression(xmlExpressionsUtil.parseExpression(id, titleNode));
        }
        final Node initialValueNode = getNodeByXpath(groupNode, "initial-value");
        if (initialValueNode != null) {
            groupWidget.setInitialValueExpression(xmlExpressionsUtil.parseExpression(id, initialValueNode));
        }
        final Node displayConditionNode = getNodeByXpath(groupNode, "display-condition");
        if (displayConditionNode != null) {
            groupWidget.setDisplayConditionExpression(xmlExpressionsUtil.parseExpression(id, displayConditionNode));
        }
        groupWidget.setAllowHTMLInLabel(getBooleanValue(getNodeByXpath(groupNode, "allow-html-in-label")));

        final Node rowsStylesNode = getNodeByXpath(groupNode, "rows-styles");
        if (rowsStylesNode != null) {
            final NodeList rowStylesNodes = getNodeListByXpath(rowsStylesNode, "row-style");
            if (rowStylesNodes != null) {
                final Map<Integer, String> rowsStyles = new HashMap<Integer, String>();
                for (int i = 0; i < rowStylesNodes.getLength(); i++) {
                    final Node rowStylesNode = rowStylesNodes.item(i);
                    try {
                        // Integer.valueOf throws NumberFormatException for a non-numeric row such
                        // as row="first"; that entry is logged and skipped while the others stay.
                        // A repeated row number keeps the later style text.
                        final Integer row = Integer.valueOf(getStringByXpath(rowStylesNode, "@row"));
                        final String styles = rowStylesNode.getTextContent();
                        rowsStyles.put(row, styles);
                    } catch (final NumberFormatException e) {
                        if (LOGGER.isLoggable(Level.WARNING)) {
                            LOGGER.log(Level.WARNING, "The row attribute for the row styles of widget " + id + " should be an integer.");
                        }
                    }
                }
                // The map is set even when empty, as long as a rows-styles element exists.
                groupWidget.setRowsStyles(rowsStyles);
            }
        }
        final Node columnsStylesNode = getNodeByXpath(groupNode, "columns-styles");
        if (columnsStylesNode != null) {
            final NodeList columnStylesNodes = getNodeListByXpath(columnsStylesNode, "column-style");
            if (columnStylesNodes != null) {
                final Map<Integer, String> columnsStyles = new HashMap<Integer, String>();
                for (int i = 0; i < columnStylesNodes.getLength(); i++) {
                    final Node columnStylesNode = columnStylesNodes.item(i);
                    try {
                        // Same rules as row styles: a non-numeric column is logged and skipped,
                        // and a repeated column keeps the later text.
                        final Integer column = Integer.valueOf(getStringByXpath(columnStylesNode, "@column"));
                        final String styles = columnStylesNode.getTextContent();
                        columnsStyles.put(column, styles);
                    } catch (final NumberFormatException e) {
                        if (LOGGER.isLoggable(Level.WARNING)) {
                            LOGGER.log(Level.WARNING, "The column attribute for the column styles of widget " + id + " should be an integer.");
                        }
                    }
                }
                groupWidget.setColumnsStyles(columnsStyles);
            }
        }

        // Has to run before the isMultiple check below, because parseCommonAttributes is what sets
        // that flag from multi-instantiated.
        parseCommonAttributes(groupNode, groupWidget);

        if (groupWidget.isMultiple()) {
            // The iterator name is read only for multi-instantiated groups.
            groupWidget.setIteratorName(getStringByXpath(groupNode, "iterator-name"));
        }

        final Node childrenNode = getNodeByXpath(groupNode, "widgets");
        if (childrenNode != null) {
            // Recursion: nested groups come back through parseWidgetsGroup, so depth follows the
            // XML nesting, and an InvalidFormDefinitionException from any child aborts this group.
            final List<FormWidget> children = parseChildWidgets(childrenNode, isEditMode);
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, children.size() + " Children widget added.");
            }
            groupWidget.setChildWidgets(children);
        }

        return groupWidget;
    }

    /**
     * Shared tail of widget and group parsing. formWidget must already carry its id, because that
     * id names the owner of every expression parsed here.
     */
    protected void parseCommonAttributes(final Node node, final FormWidget formWidget) throws InvalidFormDefinitionException {
        final String widgetId = formWidget.getId();

        final boolean multiple = getBooleanValue(getNodeByXpath(node, "multi-instantiated"));
        // The instance-count, add and remove settings below are read only when this flag is true;
        // for a single widget they are ignored even if present.
        formWidget.setMultiple(multiple);

        final Node initialValueConnectorsNode = getNodeByXpath(node, "initial-value/connectors");
        if (initialValueConnectorsNode != null) {
            formWidget.setInitialValueConnectors(xmlConnectorsUtil.parseConnectorsList(initialValueConnectorsNode));
        }
        if (multiple) {
            final Node maxInstancesNode = getNodeByXpath(node, "max-instances");
            if (maxInstancesNode != null) {
                formWidget.setMaxInstancesExpression(xmlExpressionsUtil.parseExpression(widgetId, maxInstancesNode));
            }
            final Node minInstancesNode = getNodeByXpath(node, "min-instances");
            if (minInstancesNode != null) {
                formWidget.setMinInstancesExpression(xmlExpressionsUtil.parseExpression(widgetId, minInstancesNode));
            }
            final Node addItemLabelNode = getNodeByXpath(node, "add-label");
            if (addItemLabelNode != null) {
                formWidget.setAddItemLabelExpression(xmlExpressionsUtil.parseExpression(widgetId, addItemLabelNode));
            }
            final Node addItemTitleNode = getNodeByXpath(node, "add-title");
            if (addItemTitleNode != null) {
                formWidget.setAddItemTitleExpression(xmlExpressionsUtil.parseExpression(widgetId, addItemTitleNode));
            }
            formWidget.setAddItemLabelStyle(getStringByXpath(node, "add-label-style"));
            final Node removeItemLabelNode = getNodeByXpath(node, "remove-label");
            if (removeItemLabelNode != null) {
                formWidget.setRemoveItemLabelExpression(xmlExpressionsUtil.parseExpression(widgetId, removeItemLabelNode));
            }
            final Node removeItemTitleNode = getNodeByXpath(node, "remove-title");
            if (removeItemTitleNode != null) {
                formWidget.setRemoveItemTitleExpression(xmlExpressionsUtil.parseExpression(widgetId, removeItemTitleNode));
            }
            formWidget.setRemoveItemLabelStyle(getStringByXpath(node, "remove-label-style"));
        }

        final Node widgetPositionNode = getNodeByXpath(node, "widget-position");
        if (widgetPositionNode != null) {
            // Row, column, rowspan and colspan come from getIntValue, and a WidgetPosition is
            // created only when a widget-position element exists.
            final int rowInGroup = getIntValue(getNodeByXpath(widgetPositionNode, "row"));
            final int columnInGroup = getIntValue(getNodeByXpath(widgetPositionNode, "column"));
            final int rowspan = getIntValue(getNodeByXpath(widgetPositionNode, "rowspan"));
            final int colspan = getIntValue(getNodeByXpath(widgetPositionNode, "colspan"));
            final String cellStyles = getStringByXpath(widgetPositionNode, "cell-style");

            formWidget.setWidgetPositionInGroup(new WidgetPosition(rowInGroup, columnInGroup, rowspan, colspan, cellStyles));
        }

        // Both sets are always created and assigned, so a widget without dependencies gets two
        // empty sets.
        final Set<String> dependsOnWidgets = new HashSet<String>();
        final Set<String> isUpdatedByWidgets = new HashSet<String>();
        final Node dependenciesNode = getNodeByXpath(node, "dependencies");
        if (dependenciesNode != null) {
            final NodeList dependentNodes = getNodeListByXpath(dependenciesNode, "dependency");
            for (int i = 0; i < dependentNodes.getLength(); i++) {
                final Node dependencyNode = dependentNodes.item(i);
                // Every dependency goes into dependsOnWidgets, and into isUpdatedByWidgets only
                // when refresh-on-change is present and true. Example: depends-on 'city' with
                // refresh-on-change true puts 'city' in both sets; without that element it lands
                // only in dependsOnWidgets. The sets also collapse repeated ids.
                final String dependsOnWidgetId = getStringByXpath(dependencyNode, "depends-on");
                dependsOnWidgets.add(dependsOnWidgetId);
                final Node isUpdatedByWidgetNode = getNodeByXpath(dependencyNode, "refresh-on-change");
                if (isUpdatedByWidgetNode != null) {
                    final boolean isUpdatedByWidget = getBooleanValue(isUpdatedByWidgetNode);
                    if (isUpdatedByWidget) {
                        isUpdatedByWidgets.add(dependsOnWidgetId);
                    }
                }
            }

            // These two expressions are read only inside the dependencies branch; without a
            // dependencies element they are ignored.
            final Node displayBeforeEventNode = getNodeByXpath(node, "display-before-event");
            if (displayBeforeEventNode != null) {
                formWidget.setDisplayBeforeEventExpression(xmlExpressionsUtil.parseExpression(widgetId, displayBeforeEventNode));
            }
            final Node displayAfterEventNode = getNodeByXpath(node, "display-after-event");
            if (displayAfterEventNode != null) {
                formWidget.setDisplayAfterEventExpression(xmlExpressionsUtil.parseExpression(widgetId, displayAfterEventNode));
            }
        }
        formWidget.setDependsOnWidgets(dependsOnWidgets);
        formWidget.setIsUpdatedByWidgets(isUpdatedByWidgets);

        final Node valueAfterEventParentNode = getNodeByXpath(node, "value-after-event");
        if (valueAfterEventParentNode != null) {
            // Same child walk as for available values: text nodes match nothing, and the enclosing
            // value-after-event element is passed to parseExpression.
            final NodeList valueAfterEventNodes = valueAfterEventParentNode.getChildNodes();
            for (int i = 0; i < valueAfterEventNodes.getLength(); i++) {
                final Node valueAfterEventNode = valueAfterEventNodes.item(i);
                if ("expression".equals(valueAfterEventNode.getNodeName())) {
                    formWidget.setValueAfterEventExpression(xmlExpressionsUtil.parseExpression(widgetId, valueAfterEventParentNode));
                } else if ("connectors".equals(valueAfterEventNode.getNodeName())) {
                    formWidget.setValueAfterEventConnectors(xmlConnectorsUtil.parseConnectorsList(valueAfterEventNode));
                }
            }
        }
    }

    @Override
    protected FormAction parseAction(final Node actionNode) throws InvalidFormDefinitionException {
        // The base class builds the action; if a connector element is nested in it, that connector
        // is parsed and attached.
        final FormAction formAction = super.parseAction(actionNode);

        final Node connectorNode = getNodeByXpath(actionNode, "connector");
        if (connectorNode != null) {
            final Connector connector = xmlConnectorsUtil.parseConnector(connectorNode);
            formAction.setConnector(connector);
        }

        return formAction;
    }

    /**
     * Same dispatch and view-mode flags as getPageWidgets, but with no per-widget catch, so a
     * single invalid child makes the enclosing group throw.
     */
    protected List<FormWidget> parseChildWidgets(final Node childrenNode, final boolean isEditMode) throws InvalidFormDefinitionException {
        final List<FormWidget> children = new ArrayList<FormWidget>();
        final NodeList childNodes = getNodeListByXpath(childrenNode, "widget | group");
        for (int i = 0; i < childNodes.getLength(); i++) {
            final Node child = childNodes.item(i);
            FormWidget widget = null;
            if (child.getNodeName().equals("widget")) {
                widget = parseWidget(child, isEditMode);
            } else {
                widget = parseWidgetsGroup(child, isEditMode);
            }
            // Applied to nested widgets as well, so in view mode every level of a group ends up
            // read-only.
            widget.setViewPageWidget(!isEditMode);
            if (!isEditMode) {
                widget.setReadOnly(true);
            }

            children.add(widget);
        }
        return children;
    }

}
