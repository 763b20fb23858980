package org.telnevio.forms.server.accessor.impl.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the nodes and values of a form definition document with XPath queries.
 */
public class XPathUtil {

    private static final Logger LOGGER = Logger.getLogger(XPathUtil.class.getName());

    private static final ThreadLocal<XPath> XPATH = ThreadLocal.withInitial(() -> XPathFactory.newInstance().newXPath());

    /**
     * @return the nodes the query finds, or null when the query fails
     */
    public NodeList getNodeListByXpath(final Node parentNode, final String xpath) {
        return (NodeList) evaluate(parentNode, xpath, XPathConstants.NODESET);
    }

    /**
     * @return the first node the query finds, or null
     */
    public Node getNodeByXpath(final Node parentNode, final String xpath) {
        return (Node) evaluate(parentNode, xpath, XPathConstants.NODE);
    }

    /**
     * @return the text of the first node the query finds, or null
     */
    public String getStringByXpath(final Node parentNode, final String xpath) {
        final Node node = getNodeByXpath(parentNode, xpath);
        return node == null ? null : node.getTextContent();
    }

    public boolean getBooleanValue(final Node node) {
        return node != null && Boolean.parseBoolean(node.getTextContent().trim());
    }

    /**
     * @return the integer the node holds, or 0 when there is no node
     */
    public int getIntValue(final Node node) {
        return node == null ? 0 : Integer.parseInt(node.getTextContent().trim());
    }

    private Object evaluate(final Node parentNode, final String xpath, final QName returnType) {
        try {
            return XPATH.get().evaluate(xpath, parentNode, returnType);
        } catch (final XPathExpressionException e) {
            LOGGER.log(Level.SEVERE, "Failed to evaluate the query " + xpath, e);
            return null;
        }
    }

}
