package org.telnevio.forms.server.accessor.widget.impl;

import org.telnevio.forms.client.model.Expression;
import org.telnevio.forms.server.accessor.impl.util.XPathUtil;
import org.w3c.dom.Node;

/**
 * Reads the expression elements of a form definition: name, content, expression-type, return-type, interpreter.
 */
public class XMLExpressionsUtil extends XPathUtil {

    private static final XMLExpressionsUtil INSTANCE = new XMLExpressionsUtil();

    public static XMLExpressionsUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Parse the expression element of a node
     * 
     * @param name
     *            the name the expression gets when its element names none
     * @param parentNode
     *            the node holding the expression element
     * @return the expression, or null when there is no node or no expression element
     */
    public Expression parseExpression(final String name, final Node parentNode) {
        return parentNode == null ? null : parseExpressionContent(name, getNodeByXpath(parentNode, "expression"));
    }

    /**
     * Parse an expression element
     * 
     * @param name
     *            the name the expression gets when its element names none
     * @param expressionNode
     *            the expression element
     * @return the expression, or null when there is no expression element
     */
    public Expression parseExpressionContent(final String name, final Node expressionNode) {
        if (expressionNode == null) {
            return null;
        }
        final String expressionName = getStringByXpath(expressionNode, "name");
        return new Expression(expressionName != null ? expressionName : name, getStringByXpath(expressionNode, "content"),
                getStringByXpath(expressionNode, "expression-type"), getStringByXpath(expressionNode, "return-type"),
                getStringByXpath(expressionNode, "interpreter"));
    }

}
