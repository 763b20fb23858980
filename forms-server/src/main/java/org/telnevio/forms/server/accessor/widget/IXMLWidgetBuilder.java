package org.telnevio.forms.server.accessor.widget;

import java.util.List;

import org.telnevio.forms.client.model.FormWidget;
import org.w3c.dom.Node;

/**
 * Gets the widgets defined in the pages of a form definition document.
 */
public interface IXMLWidgetBuilder {

    /**
     * @param pageNode
     *            the page node
     * @param isEditMode
     *            false for a view form, whose widgets are read-only
     * @return the widgets of the page; a widget that can't be read is left out
     */
    List<FormWidget> getPageWidgets(Node pageNode, boolean isEditMode);

}
