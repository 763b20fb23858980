/*
 * Declares a chainable builder contract, extending IFormBuilder, for form definitions. It covers
 * multi-instance limits, widget groups and their grid layout, event-driven values and display,
 * redirection, and connectors attached at several form stages. Every method may throw
 * InvalidFormDefinitionException. Every method except addOperationExpression returns
 * IFormBuilderExt, so calls can be chained. Most expression setters share one five-string shape:
 * name, content, expressionType, returnType and interpreter. Two constants build generic type-name
 * strings from class names.
 */
package org.telnevio.forms.server.builder;

import java.util.List;
import java.util.Set;

import org.telnevio.engine.bpm.document.DocumentValue;
import org.telnevio.forms.client.model.ActionType;
import org.telnevio.forms.server.exception.InvalidFormDefinitionException;

public interface IFormBuilderExt extends IFormBuilder {

    /**
     * Resolves to "java.util.List<java.lang.String>", built with Class.getName so it matches the
     * textual form of a parameterized type name.
     */
    String OLD_LIST_OF_DOCUMENT = List.class.getName() + "<" + String.class.getName() + ">";
    /**
     * Uses the same pattern with DocumentValue, giving
     * "java.util.List<org.telnevio.engine.bpm.document.DocumentValue>".
     */
    String NEW_LIST_OF_DOCUMENT = List.class.getName() + "<" + DocumentValue.class.getName() + ">";

    /**
     * Set whether the current process is multi-instantiated
     * 
     * @param multiInstantiated
     *            <code>true</code> if the process is multi-instantiated
     * @return this object
     * @throws InvalidFormDefinitionException
     *             if the form definition is invalid
     */
    IFormBuilderExt addMultiInstantiatedBehavior(boolean multiInstantiated) throws InvalidFormDefinitionException;

    /**
     * Uses the five-string expression shape shared by the other expression setters in this
     * interface.
     */
    IFormBuilderExt addMaxInstancesExpression(String name, String content, String expressionType, String returnType, String interpreter)
            throws InvalidFormDefinitionException;

    IFormBuilderExt addMinInstancesExpression(String name, String content, String expressionType, String returnType, String interpreter)
            throws InvalidFormDefinitionException;

    IFormBuilderExt addGroupIterator(String iteratorName) throws InvalidFormDefinitionException;

    /**
     * Takes a group identifier, while endWidgetsGroup takes none, so the closing call cannot say
     * which group it ends.
     */
    IFormBuilderExt addWidgetsGroup(String groupId) throws InvalidFormDefinitionException;

    IFormBuilderExt endWidgetsGroup() throws InvalidFormDefinitionException;

    IFormBuilderExt addAddItemLabelExpression(String name, String content, String expressionType, String returnType, String interpreter)
            throws InvalidFormDefinitionException;

    IFormBuilderExt addAddItemLabelStyle(String style) throws InvalidFormDefinitionException;

    IFormBuilderExt addAddItemTitleExpression(String name, String content, String expressionType, String returnType, String interpreter)
            throws InvalidFormDefinitionException;

    IFormBuilderExt addRemoveItemLabelExpression(String name, String content, String expressionType, String returnType, String interpreter)
            throws InvalidFormDefinitionException;

    IFormBuilderExt addRemoveItemLabelStyle(String style) throws InvalidFormDefinitionException;

    IFormBuilderExt addRemoveItemTitleExpression(String name, String content, String expressionType, String returnType, String interpreter)
            throws InvalidFormDefinitionException;

    IFormBuilderExt addDisplayAfterEventExpression(String name, String content, String expressionType, String returnType, String interpreter)
            throws InvalidFormDefinitionException;

    IFormBuilderExt addDisplayBeforeEventExpression(String name, String content, String expressionType, String returnType, String interpreter)
            throws InvalidFormDefinitionException;

    /**
     * Takes two separate id sets: the widgets this one depends on, and the widgets whose changes
     * trigger its refresh.
     */
    IFormBuilderExt addWidgetDependency(Set<String> dependsOnWidgetIds, Set<String> widgetIdsTriggeringRefresh) throws InvalidFormDefinitionException;

    /**
     * Adds a single label/value pair, whereas addAvailableValuesAfterEventExpression supplies the
     * values through an expression.
     */
    IFormBuilderExt addAvailableValueAfterEvent(String label, String value) throws InvalidFormDefinitionException;

    IFormBuilderExt addAvailableValuesAfterEventExpression(String name, String content, String expressionType, String returnType, String interpreter)
            throws InvalidFormDefinitionException;

    IFormBuilderExt addValueAfterEventExpression(String name, String content, String expressionType, String returnType, String interpreter)
            throws InvalidFormDefinitionException;

    /**
     * Takes grid coordinates, spans and a style string as plain ints and text. This contract
     * states no range for them.
     */
    IFormBuilderExt addWidgetPositionInGroup(int row, int column, int rowSpan, int columnSpan, String style) throws InvalidFormDefinitionException;

    IFormBuilderExt addRowStyles(int row, String style) throws InvalidFormDefinitionException;

    IFormBuilderExt addColumnStyles(int column, String style) throws InvalidFormDefinitionException;

    /**
     * Adds a transmitSubmissionURL flag to the usual five expression strings.
     */
    IFormBuilderExt addRedirectionURL(String name, String content, String expressionType, String returnType, String interpreter, boolean transmitSubmissionURL)
            throws InvalidFormDefinitionException;

    /**
     * Sets the redirection action's type, target variable, operator and operator input type. Its
     * expression is supplied separately through addRedirectionActionExpression.
     */
    IFormBuilderExt addRedirectionAction(ActionType actionType, String variableName, String variableType, String operator, String operatorInputType)
            throws InvalidFormDefinitionException;

    IFormBuilderExt addRedirectionActionExpression(String name, String content, String expressionType, String returnType, String interpreter)
            throws InvalidFormDefinitionException;

    /**
     * Puts inputName, the connector input this expression feeds, in front of the usual expression
     * parameters.
     */
    IFormBuilderExt addConnectorInputParameterExpression(String inputName, String name, String content, String expressionType,
            String returnType, String interpreter) throws InvalidFormDefinitionException;

    /**
     * Describes how a connector output is written back: operation type, target variable and type,
     * and operator.
     */
    IFormBuilderExt addConnectorOutputOperation(String operationType, String variableName, String variableType, String operator,
            String operatorInputType) throws InvalidFormDefinitionException;

    /**
     * Returns the base IFormBuilder type, so a chain that continues after this call sees only
     * IFormBuilder methods.
     */
    IFormBuilder addOperationExpression(String name, String content, String expressionType, String returnType, String interpreter)
            throws InvalidFormDefinitionException;

    /**
     * Every connector registration takes an id, a version, a name and a throwingException flag.
     * The methods differ only in the form stage their names refer to.
     */
    IFormBuilderExt addFormConnector(String connectorID, String connectorVersion, String connectorName, boolean throwingException)
            throws InvalidFormDefinitionException;

    IFormBuilderExt addInitialValueConnector(String connectorID, String connectorVersion, String connectorName, boolean throwingException)
            throws InvalidFormDefinitionException;

    IFormBuilderExt addValueAfterEventConnector(String connectorID, String connectorVersion, String connectorName, boolean throwingException)
            throws InvalidFormDefinitionException;

    IFormBuilderExt addAvailableValuesConnector(String connectorID, String connectorVersion, String connectorName, boolean throwingException)
            throws InvalidFormDefinitionException;

    IFormBuilderExt addAvailableValuesAfterEventConnector(String connectorID, String connectorVersion, String connectorName, boolean throwingException)
            throws InvalidFormDefinitionException;

    /**
     * Only this overload takes submitButtonId. The overload below has the same parameters without
     * it.
     */
    IFormBuilderExt addActionConnector(String connectorID, String connectorVersion, String connectorName, boolean throwingException, String submitButtonId)
            throws InvalidFormDefinitionException;

    IFormBuilderExt addActionConnector(String connectorID, String connectorVersion, String connectorName, boolean throwingException) throws InvalidFormDefinitionException;

}
