package org.telnevio.forms.server.accessor;

import java.util.List;

import org.telnevio.forms.client.model.Connector;
import org.telnevio.forms.client.model.FormAction;
import org.telnevio.forms.client.model.FormType;
import org.telnevio.forms.client.model.RedirectionURL;
import org.telnevio.forms.server.exception.InvalidFormDefinitionException;

/**
 * Extension of {@link IApplicationFormDefAccessor}: the connectors, redirection URL and redirection actions of a form.
 */
public interface IApplicationFormDefAccessorExt extends IApplicationFormDefAccessor {

    List<Connector> getFormConnectors() throws InvalidFormDefinitionException;

    /**
     * @return the redirection URL of the form, or null when it has none
     */
    RedirectionURL getRedirectionURL();

    FormType getFormType() throws InvalidFormDefinitionException;

    List<FormAction> getRedirectionActions() throws InvalidFormDefinitionException;

}
