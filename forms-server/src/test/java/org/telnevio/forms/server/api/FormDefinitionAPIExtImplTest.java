/*
 * Checks that the form definition API returns a form's connectors, redirection URL and redirection
 * actions, and that these answers survive once the DOM is emptied. A second API is obtained with
 * the same process id, document, deployment date and locale. The forms element has been cleared
 * first, so its answers for request (read earlier) and summary (cached explicitly) must come from
 * what the first API stored. A form that the definition lacks raises
 * ApplicationFormDefinitionNotFoundException.
 */
package org.telnevio.forms.server.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.telnevio.forms.client.model.ActionType;
import org.telnevio.forms.client.model.FormType;
import org.telnevio.forms.server.accessor.impl.util.XPathUtil;
import org.telnevio.forms.server.builder.impl.FormBuilderExtImpl;
import org.telnevio.forms.server.exception.ApplicationFormDefinitionNotFoundException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class FormDefinitionAPIExtImplTest {

    /**
     * Empty context passed to every call.
     */
    private final Map<String, Object> context = new HashMap<String, Object>();

    /**
     * Builds three forms: request with a connector, a redirection URL and an assignment action;
     * summary with only a redirection URL; and plain with nothing.
     */
    private Document buildDefinition() throws Exception {
        final FormBuilderExtImpl builder = FormBuilderExtImpl.getInstance();
        builder.createFormDefinition();
        builder.addForm("request", FormType.entry);
        builder.addFormConnector("welcome", "1.0", "welcomeConnector", false);
        builder.addRedirectionURL("url", "'/next'", "TYPE_READ_ONLY_SCRIPT", "java.lang.String", "GROOVY", false);
        builder.addRedirectionAction(ActionType.ASSIGNMENT, "requester", "java.lang.String", "=", null);
        builder.addRedirectionActionExpression("requesterValue", "field_name", "TYPE_INPUT", "java.lang.String", null);
        builder.addForm("summary", FormType.view);
        builder.addRedirectionURL("url", "'/list'", "TYPE_READ_ONLY_SCRIPT", "java.lang.String", "GROOVY", false);
        builder.addForm("plain", FormType.entry);
        return builder.done();
    }

    @Test
    public void givesTheConnectorsRedirectionAndActionsOfAFormFromTheCache() throws Exception {
        final Document document = buildDefinition();
        final Date deploymentDate = new Date();
        final IFormDefinitionExtAPI api = (IFormDefinitionExtAPI) FormAPIFactory.getFormDefinitionAPI(7L, document, deploymentDate, "en");

        assertEquals("welcome", api.getFormConnectors("request", context).get(0).getId());
        assertEquals("'/next'", api.getFormRedirectionURL("request", context).getUrlExpression().getContent());
        // Edit mode is true for this entry form and false for the summary view form, although both
        // redirections were built with the same false flag.
        assertTrue(api.getFormRedirectionURL("request", context).isEditMode());
        assertEquals("requester", api.getFormRedirectionActions("request", context).get(0).getVariableName());
        // plain has no redirection URL, so null comes back rather than an exception.
        assertNull(api.getFormRedirectionURL("plain", context));
        // request was cached by the reads above; summary is cached here without being read.
        api.cacheForm("summary", context);

        final Node forms = new XPathUtil().getNodeByXpath(document, "//forms");
        // Removes every form, so any answer from the next API cannot come from the document.
        while (forms.getFirstChild() != null) {
            forms.removeChild(forms.getFirstChild());
        }
        final IFormDefinitionExtAPI cachedApi = (IFormDefinitionExtAPI) FormAPIFactory.getFormDefinitionAPI(7L, document, deploymentDate, "en");
        assertEquals("welcome", cachedApi.getFormConnectors("request", context).get(0).getId());
        assertEquals("requester", cachedApi.getFormRedirectionActions("request", context).get(0).getVariableName());
        assertFalse(cachedApi.getFormRedirectionURL("summary", context).isEditMode());
        assertEquals("'/list'", cachedApi.getFormRedirectionURL("summary", context).getUrlExpression().getContent());
    }

    @Test
    public void refusesAFormThatTheDefinitionDoesNotHold() throws Exception {
        final IFormDefinitionExtAPI api = (IFormDefinitionExtAPI) FormAPIFactory.getFormDefinitionAPI(7L, buildDefinition(), new Date(), "en");

        // "missing" is none of the three forms that buildDefinition creates.
        assertThrows(ApplicationFormDefinitionNotFoundException.class, () -> api.getFormConnectors("missing", context));
    }

}
