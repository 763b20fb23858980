/*
 * Adds three more kinds of entries to the parent's map: connectors, redirection URL and
 * redirection actions. Each getter and store pair must use the same kind string, since the
 * getter's unchecked cast trusts that only its store wrote under that kind.
 */
package org.telnevio.forms.server.accessor.impl.util;

import java.util.Date;
import java.util.List;

import org.telnevio.forms.client.model.Connector;
import org.telnevio.forms.client.model.FormAction;
import org.telnevio.forms.client.model.RedirectionURL;

/**
 * Extension of {@link FormCacheUtil}: the connectors, redirection URL and redirection actions of the forms.
 */
public class FormCacheUtilExt extends FormCacheUtil {

    @SuppressWarnings("unchecked")
    public List<Connector> getFormConnectors(final String formId, final String locale, final Date deploymentDate) {
        return (List<Connector>) get("connectors", formId, locale, deploymentDate);
    }

    public void storeFormConnectors(final String formId, final String locale, final Date deploymentDate, final List<Connector> connectors) {
        store("connectors", formId, locale, deploymentDate, connectors);
    }

    /**
     * A form with no redirection URL is never cached, since store drops null values, so every call
     * for it is a miss.
     */
    public RedirectionURL getFormRedirectURL(final String formId, final String locale, final Date deploymentDate) {
        return (RedirectionURL) get("redirectionURL", formId, locale, deploymentDate);
    }

    public void storeFormRedirectURL(final String formId, final String locale, final Date deploymentDate, final RedirectionURL redirectionURL) {
        store("redirectionURL", formId, locale, deploymentDate, redirectionURL);
    }

    @SuppressWarnings("unchecked")
    public List<FormAction> getFormRedirectActions(final String formId, final String locale, final Date deploymentDate) {
        // The unchecked cast relies on storeFormRedirectActions being the only writer of the
        // redirectionActions kind.
        return (List<FormAction>) get("redirectionActions", formId, locale, deploymentDate);
    }

    public void storeFormRedirectActions(final String formId, final String locale, final Date deploymentDate, final List<FormAction> actions) {
        store("redirectionActions", formId, locale, deploymentDate, actions);
    }

}
