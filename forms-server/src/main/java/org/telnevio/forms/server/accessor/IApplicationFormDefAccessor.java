package org.telnevio.forms.server.accessor;

import java.util.List;

import org.telnevio.forms.client.model.FormWidget;
import org.telnevio.forms.server.exception.InvalidFormDefinitionException;

/**
 * Access to the definition of one form of an application.
 */
public interface IApplicationFormDefAccessor {

    /**
     * @return the widgets of all the pages of the form
     */
    List<FormWidget> getFormWidgets() throws InvalidFormDefinitionException;

}
