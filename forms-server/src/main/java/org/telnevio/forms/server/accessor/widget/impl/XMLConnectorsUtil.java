/*
 * Turns the connector elements of a form definition into Connector objects. parseConnectorsList
 * takes each 'connector' child of a connectors element in turn and hands it to parseConnector.
 * parseConnector reads the id, name, version and throw-exception flag, then builds a map of input
 * parameters and a list of output operations. Parameter values and output expressions are parsed
 * through the shared XMLExpressionsUtil instance, and the connector name is passed to it as the
 * identifier of the owner.
 */
package org.telnevio.forms.server.accessor.widget.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.telnevio.forms.client.model.ActionType;
import org.telnevio.forms.client.model.Connector;
import org.telnevio.forms.client.model.Expression;
import org.telnevio.forms.client.model.FormAction;
import org.telnevio.forms.server.accessor.impl.util.XPathUtil;
import org.telnevio.forms.server.exception.InvalidFormDefinitionException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLConnectorsUtil extends XPathUtil {

    /**
     * Parse connectors definitions to return the connectors.
     * 
     * @param connectorsNode
     *            the node containing the connectors definitions
     * @return the connectors
     * @throws InvalidFormDefinitionException
     *             in case of invalid form definition
     */
    public List<Connector> parseConnectorsList(final Node connectorsNode) throws InvalidFormDefinitionException {

        final List<Connector> connectors = new ArrayList<Connector>();
        // Connectors are added in the order the list returns them; an element with no 'connector'
        // children gives an empty list.
        final NodeList connectorNodes = getNodeListByXpath(connectorsNode, "connector");
        for (int i = 0; i < connectorNodes.getLength(); i++) {
            final Node connectorNode = connectorNodes.item(i);
            connectors.add(parseConnector(connectorNode));
        }
        return connectors;
    }

    /**
     * Parse a connector definition to return the {@link Connector} object.
     * 
     * @param connectorNode
     *            the node containing the connector definition
     * @return the connector
     * @throws InvalidFormDefinitionException
     *             in case of invalid form definition
     */
    public Connector parseConnector(final Node connectorNode) throws InvalidFormDefinitionException {
        // The name read here is passed to every expression parse below, so expressions are tied to
        // the connector name rather than its id.
        final String connectorId = getStringByXpath(connectorNode, "id");
        final String connectorName = getStringByXpath(connectorNode, "name");
        final String connectorVersion = getStringByXpath(connectorNode, "version");
        final boolean throwingException = getBooleanValue(getNodeByXpath(connectorNode, "throw-exception"));
        final Connector connector = new Connector(connectorId, connectorName, connectorVersion, throwingException);

        // Keyed by the name attribute: two parameters with the same name keep only the later one,
        // and document order is not kept.
        final Map<String, Expression> inputParameters = new HashMap<String, Expression>();
        final NodeList inputParameterNodes = getNodeListByXpath(connectorNode, "input-parameters/input-parameter");
        for (int j = 0; j < inputParameterNodes.getLength(); j++) {
            final Node inputParameterNode = inputParameterNodes.item(j);
            final String name = getStringByXpath(inputParameterNode, "@name");
            final Node parameterValueNode = getNodeByXpath(inputParameterNode, "expression");
            // parseExpressionContent gets the 'expression' child itself, while output operations
            // below pass the whole operation element to parseExpression.
            final Expression parameterValue = XMLExpressionsUtil.getInstance().parseExpressionContent(connectorName, parameterValueNode);
            inputParameters.put(name, parameterValue);
        }
        connector.setInputParameters(inputParameters);

        // Output operations go into a list, so, unlike parameters, they keep document order and
        // duplicates.
        final List<FormAction> outputOperations = new ArrayList<FormAction>();
        final NodeList outputOperationNodes = getNodeListByXpath(connectorNode, "output-operations/output-operation");
        for (int j = 0; j < outputOperationNodes.getLength(); j++) {
            final Node outputOperationNode = outputOperationNodes.item(j);
            final String operation = getStringByXpath(outputOperationNode, "@type");
            final String variableName = getStringByXpath(outputOperationNode, "variable");
            final String variableType = getStringByXpath(outputOperationNode, "variable-type");
            final String operator = getStringByXpath(outputOperationNode, "operator");
            final String inputType = getStringByXpath(outputOperationNode, "input-type");
            final Expression outputOperationExpression = XMLExpressionsUtil.getInstance().parseExpression(connectorName, outputOperationNode);
            // ActionType.valueOf needs the type attribute to match an enum constant name exactly,
            // case included; any other value throws IllegalArgumentException rather than
            // InvalidFormDefinitionException.
            outputOperations.add(new FormAction(ActionType.valueOf(operation), variableName, variableType, operator, inputType, outputOperationExpression));
        }
        connector.setOutputOperations(outputOperations);

        return connector;
    }

}
