/*
 * Checks the XML that FormBuilderExtImpl writes, reading it back through XPath. The first test
 * builds one entry form with a connector, a redirection URL, an action and widgets, including a
 * closed multi-instantiated group. The second test shows the builder rejecting elements added
 * before their parent exists and elements with an empty id or version. Each test calls
 * createFormDefinition before its first add call.
 */
package org.telnevio.forms.server.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Collections;

import org.junit.Test;
import org.telnevio.forms.client.model.ActionType;
import org.telnevio.forms.client.model.FormType;
import org.telnevio.forms.client.model.WidgetType;
import org.telnevio.forms.server.accessor.impl.util.XPathUtil;
import org.telnevio.forms.server.builder.impl.FormBuilderExtImpl;
import org.telnevio.forms.server.exception.InvalidFormDefinitionException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class FormBuilderExtImplTest {

    private final XPathUtil xpath = new XPathUtil();

    private final FormBuilderExtImpl builder = FormBuilderExtImpl.getInstance();

    @Test
    public void buildsAFormWithItsConnectorRedirectionAndWidgets() throws Exception {
        builder.createFormDefinition();
        builder.addForm("request", FormType.entry);
        // The last argument is written as throw-exception true.
        builder.addFormConnector("mailer", "1.0", "mail", true);
        // The input parameter and the output operation below attach to the mailer connector just
        // added.
        builder.addConnectorInputParameterExpression("to", "toValue", "field_email", "TYPE_INPUT", "java.lang.String", null);
        builder.addConnectorOutputOperation("ASSIGNMENT", "sent", "java.lang.Boolean", "=", null);
        // Fills the expression of the output operation added just before.
        builder.addOperationExpression("sentValue", "true", "TYPE_CONSTANT", "java.lang.Boolean", null);
        // The last argument becomes redirection-url/transmit-submission-url, checked as true
        // below.
        builder.addRedirectionURL("url", "'/next'", "TYPE_READ_ONLY_SCRIPT", "java.lang.String", "GROOVY", true);
        builder.addRedirectionAction(ActionType.ASSIGNMENT, "requester", "java.lang.String", "=", null);
        builder.addRedirectionActionExpression("requesterValue", "field_name", "TYPE_INPUT", "java.lang.String", null);
        builder.addPage("page1");
        builder.addWidget("name", WidgetType.TEXTBOX);
        // itemName goes inside this group; endWidgetsGroup then returns to the page, so comment is
        // written after the group at page level.
        builder.addWidgetsGroup("items");
        builder.addMultiInstantiatedBehavior(true);
        builder.addGroupIterator("item");
        builder.addWidget("itemName", WidgetType.TEXTBOX);
        // Written as a dependency with depends-on name and refresh-on-change true.
        builder.addWidgetDependency(Collections.singleton("name"), Collections.singleton("name"));
        builder.endWidgetsGroup();
        builder.addWidget("comment", WidgetType.TEXTBOX);
        final Document document = builder.done();

        // The builder stamps the root with a product-version attribute whose value the test pins.
        assertEquals("6.3-SP", xpath.getStringByXpath(document, "/form-definition/@product-version"));
        final Node form = xpath.getNodeByXpath(document, "/form-definition/forms/form[@id='request']");
        assertEquals("entry", xpath.getStringByXpath(form, "form-type"));
        final Node connector = xpath.getNodeByXpath(form, "connectors/connector[id='mailer']");
        assertEquals("true", xpath.getStringByXpath(connector, "throw-exception"));
        assertEquals("field_email", xpath.getStringByXpath(connector, "input-parameters/input-parameter[@name='to']/expression/content"));
        assertEquals("sent", xpath.getStringByXpath(connector, "output-operations/output-operation[@type='ASSIGNMENT']/variable"));
        assertEquals("sentValue", xpath.getStringByXpath(connector, "output-operations/output-operation/expression/name"));
        assertEquals("true", xpath.getStringByXpath(form, "redirection-url/transmit-submission-url"));
        assertEquals("'/next'", xpath.getStringByXpath(form, "redirection-url/url/expression/content"));
        assertEquals("field_name", xpath.getStringByXpath(form, "redirection-url/actions/action[@type='ASSIGNMENT'][variable='requester']/expression/content"));
        final Node widgets = xpath.getNodeByXpath(form, "pages/page[@id='page1']/widgets");
        // widget[1] and widget[2] count only direct widget children, so the group between them
        // does not shift comment from position 2.
        assertEquals("name", xpath.getStringByXpath(widgets, "widget[1]/@id"));
        assertEquals("comment", xpath.getStringByXpath(widgets, "widget[2]/@id"));
        assertEquals("true", xpath.getStringByXpath(widgets, "group[@id='items']/multi-instantiated"));
        assertEquals("item", xpath.getStringByXpath(widgets, "group/iterator-name"));
        assertEquals("name", xpath.getStringByXpath(widgets, "group/widgets/widget[@id='itemName'][@type='TEXTBOX']/dependencies/dependency/depends-on"));
        assertEquals("true", xpath.getStringByXpath(widgets, "group/widgets/widget/dependencies/dependency/refresh-on-change"));
    }

    @Test
    public void refusesAnElementWithoutItsParentOrWithAnEmptyId() throws Exception {
        builder.createFormDefinition();
        // No form exists yet, so a page has nothing to attach to.
        assertThrows(InvalidFormDefinitionException.class, () -> builder.addPage("page1"));
        // The refused call left the definition usable, and a form can still be added.
        builder.addForm("request", FormType.view);
        // A widget needs a page.
        assertThrows(InvalidFormDefinitionException.class, () -> builder.addWidget("name", WidgetType.TEXTBOX));
        // No group is open.
        assertThrows(InvalidFormDefinitionException.class, () -> builder.endWidgetsGroup());
        // An output operation needs a connector.
        assertThrows(InvalidFormDefinitionException.class, () -> builder.addConnectorOutputOperation("ASSIGNMENT", "v", "java.lang.String", "=", null));
        builder.addPage("page1");
        // An iterator needs a group, not just a page.
        assertThrows(InvalidFormDefinitionException.class, () -> builder.addGroupIterator("item"));
        // The remaining refusals are for an empty group id, an empty connector version and an
        // empty form id.
        assertThrows(InvalidFormDefinitionException.class, () -> builder.addWidgetsGroup(""));
        assertThrows(InvalidFormDefinitionException.class, () -> builder.addFormConnector("mailer", "", "mail", false));
        assertThrows(InvalidFormDefinitionException.class, () -> builder.addForm("", FormType.entry));
    }

}
