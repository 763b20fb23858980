package org.telnevio.forms.server.builder;

import java.util.List;
import java.util.Set;

import org.telnevio.engine.bpm.document.DocumentValue;
import org.telnevio.forms.client.model.ActionType;
import org.telnevio.forms.server.exception.InvalidFormDefinitionException;

public interface IFormBuilderExt extends IFormBuilder {

    String OLD_LIST_OF_DOCUMENT = List.class.getName() + "<" + String.class.getName() + ">";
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

    IFormBuilderExt addMaxInstancesExpression(String id, String content, String returnType, String returnTypeClassName, String interpreter)
            throws InvalidFormDefinitionException;

    IFormBuilderExt addMinInstancesExpression(String id, String content, String returnType, String returnTypeClassName, String interpreter)
            throws InvalidFormDefinitionException;

    IFormBuilderExt addGroupIterator(String groupName) throws InvalidFormDefinitionException;

    IFormBuilderExt addWidgetsGroup(String groupName) throws InvalidFormDefinitionException;

    IFormBuilderExt endWidgetsGroup() throws InvalidFormDefinitionException;

    IFormBuilderExt addAddItemLabelExpression(String id, String content, String returnType, String returnTypeClassName, String interpreter)
            throws InvalidFormDefinitionException;

    IFormBuilderExt addAddItemLabelStyle(String style) throws InvalidFormDefinitionException;

    IFormBuilderExt addAddItemTitleExpression(String id, String content, String returnType, String returnTypeClassName, String interpreter)
            throws InvalidFormDefinitionException;

    IFormBuilderExt addRemoveItemLabelExpression(String id, String content, String returnType, String returnTypeClassName, String interpreter)
            throws InvalidFormDefinitionException;

    IFormBuilderExt addRemoveItemLabelStyle(String style) throws InvalidFormDefinitionException;

    IFormBuilderExt addRemoveItemTitleExpression(String id, String content, String returnType, String returnTypeClassName, String interpreter)
            throws InvalidFormDefinitionException;

    IFormBuilderExt addDisplayAfterEventExpression(String id, String content, String returnType, String returnTypeClassName, String interpreter)
            throws InvalidFormDefinitionException;

    IFormBuilderExt addDisplayBeforeEventExpression(String id, String content, String returnType, String returnTypeClassName, String interpreter)
            throws InvalidFormDefinitionException;

    IFormBuilderExt addWidgetDependency(Set<String> sourceWidgets, Set<String> fedWidgets) throws InvalidFormDefinitionException;

    IFormBuilderExt addAvailableValueAfterEvent(String status, String value) throws InvalidFormDefinitionException;

    IFormBuilderExt addAvailableValuesAfterEventExpression(String id, String content, String returnType, String returnTypeClassName, String interpreter)
            throws InvalidFormDefinitionException;

    IFormBuilderExt addValueAfterEventExpression(String id, String content, String returnType, String returnTypeClassName, String interpreter)
            throws InvalidFormDefinitionException;

    IFormBuilderExt addWidgetPositionInGroup(int row, int column, int rowSpan, int columnSpan, String style) throws InvalidFormDefinitionException;

    IFormBuilderExt addRowStyles(int row, String style) throws InvalidFormDefinitionException;

    IFormBuilderExt addColumnStyles(int column, String style) throws InvalidFormDefinitionException;

    IFormBuilderExt addRedirectionURL(String status, String url, String content, String returnType, String returnTypeClassName, boolean external)
            throws InvalidFormDefinitionException;

    IFormBuilderExt addRedirectionAction(ActionType status, String action, String content, String returnType, String returnTypeClassName)
            throws InvalidFormDefinitionException;

    IFormBuilderExt addRedirectionActionExpression(String status, String content, String returnType, String returnTypeClassName, String interpreter)
            throws InvalidFormDefinitionException;

    IFormBuilderExt addConnectorInputParameterExpression(final String inputName, final String name, final String content, final String returnType,
            final String returnTypeClassName, final String dependencyId) throws InvalidFormDefinitionException;

    IFormBuilderExt addConnectorOutputOperation(final String name, final String content, final String returnType, final String returnTypeClassName,
            final String dependencyId) throws InvalidFormDefinitionException;

    IFormBuilder addOperationExpression(String name, String content, String returnType, String returnTypeClassName, String interpreter)
            throws InvalidFormDefinitionException;

    IFormBuilderExt addFormConnector(String name, String className, String version, boolean evaluateAtInstanciation)
            throws InvalidFormDefinitionException;

    IFormBuilderExt addInitialValueConnector(String name, String className, String version, boolean evaluateAtInstanciation)
            throws InvalidFormDefinitionException;

    IFormBuilderExt addValueAfterEventConnector(String name, String className, String version, boolean evaluateAtInstanciation)
            throws InvalidFormDefinitionException;

    IFormBuilderExt addAvailableValuesConnector(String name, String className, String version, boolean evaluateAtInstanciation)
            throws InvalidFormDefinitionException;

    IFormBuilderExt addAvailableValuesAfterEventConnector(String name, String className, String version, boolean evaluateAtInstanciation)
            throws InvalidFormDefinitionException;

    IFormBuilderExt addActionConnector(String name, String className, String version, boolean evaluateAtInstanciation, String actionName)
            throws InvalidFormDefinitionException;

    IFormBuilderExt addActionConnector(String name, String className, String version, boolean evaluateAtInstanciation) throws InvalidFormDefinitionException;

}
