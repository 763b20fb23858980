package org.telnevio.forms.server.accessor.widget;

import java.util.List;

import org.telnevio.forms.client.model.FormAction;
import org.telnevio.forms.server.exception.InvalidFormDefinitionException;
import org.w3c.dom.Node;

/**
 * Extension of the {@link IXMLWidgetBuilder} interface providing methods to get the widgets defined in the form or layout definition XML file.
 * This extension allows to parse the connectors definition on the widgets of a form.
 */
public interface IXMLWidgetBuilderExt extends IXMLWidgetBuilder {

    /**
     * Build the list of redirection actions defined in a given node.
     * 
     * @param node
     *            the node containing the redirection actions definition
     * @return the list of redirection actions
     * @throws InvalidFormDefinitionException
     *             in case of invalid form definition
     */
    List<FormAction> getRedirectionActions(Node node) throws InvalidFormDefinitionException;

}
