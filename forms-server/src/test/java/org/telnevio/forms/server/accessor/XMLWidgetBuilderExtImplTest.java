/*
 * Checks that the XML widget reader returns what FormBuilderExtImpl wrote. The first test builds a
 * page holding a textbox, a listbox with an available value and a connector, and a
 * multi-instantiated group that contains a nested group with a positioned, dependent widget. It
 * then adds a widget of unknown type by hand and reads the page once in edit mode and once in view
 * mode. The second test parses hand-written form XML and reads its redirection actions, a
 * connector action followed by an assignment.
 */
package org.telnevio.forms.server.accessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.telnevio.forms.client.model.ActionType;
import org.telnevio.forms.client.model.FormAction;
import org.telnevio.forms.client.model.FormType;
import org.telnevio.forms.client.model.FormWidget;
import org.telnevio.forms.client.model.WidgetType;
import org.telnevio.forms.server.accessor.impl.util.XPathUtil;
import org.telnevio.forms.server.accessor.widget.IXMLWidgetBuilderExt;
import org.telnevio.forms.server.accessor.widget.WidgetBuilderFactory;
import org.telnevio.forms.server.builder.impl.FormBuilderExtImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLWidgetBuilderExtImplTest {

    @Test
    public void readsTheWidgetsAndNestedGroupsThatTheBuilderWrote() throws Exception {
        final FormBuilderExtImpl builder = FormBuilderExtImpl.getInstance();
        builder.createFormDefinition();
        builder.addForm("request", FormType.entry);
        builder.addPage("page1");
        builder.addWidget("country", WidgetType.TEXTBOX);
        builder.addWidget("city", WidgetType.LISTBOX);
        // Attaches to city, the widget added last, which is why the assertions find the value and
        // connector on city.
        builder.addAvailableValueAfterEvent("Paris", "paris");
        builder.addAvailableValuesAfterEventConnector("cities", "1.0", "citiesConnector", false);
        // No endWidgetsGroup follows, so the inner group and itemName nest inside items; this is
        // why itemName is reached through two getChildWidgets levels.
        builder.addWidgetsGroup("items");
        builder.addMultiInstantiatedBehavior(true);
        builder.addGroupIterator("item");
        // Applies to the items group, like the row style and the remove label style that follow.
        builder.addMinInstancesExpression("min", "1", "TYPE_CONSTANT", "java.lang.Integer", null);
        builder.addRowStyles(0, "first-row");
        builder.addRemoveItemLabelStyle("remove");
        builder.addWidgetsGroup("inner");
        builder.addWidget("itemName", WidgetType.TEXTBOX);
        // Row 1, column 2, rowspan 0, colspan 3 and the cell style, in the order that the
        // assertion below compares.
        builder.addWidgetPositionInGroup(1, 2, 0, 3, "name-cell");
        builder.addWidgetDependency(Collections.singleton("country"), Collections.singleton("country"));
        builder.addDisplayAfterEventExpression("shown", "true", "TYPE_CONSTANT", "java.lang.Boolean", null);
        builder.addValueAfterEventConnector("namer", "1.0", "namerConnector", true);
        // Attaches to the namer connector added just before, under the parameter name text.
        builder.addConnectorInputParameterExpression("text", "textValue", "field_country", "TYPE_INPUT", "java.lang.String", null);
        builder.addValueAfterEventExpression("nameValue", "text", "TYPE_INPUT", "java.lang.String", null);
        final Document document = builder.done();
        // Takes the first page element, the only one built.
        final Node page = new XPathUtil().getNodeByXpath(document, "//page");
        final Element badWidget = document.createElement("widget");
        badWidget.setAttribute("id", "bad");
        badWidget.setAttribute("type", "NO_SUCH_TYPE");
        // Appended after the items group; the count of three widgets below shows the reader drops
        // this widget rather than failing.
        page.getFirstChild().appendChild(badWidget);

        // With true the widgets come back not read-only; the same page read with false makes them
        // read-only, as checked at the end.
        final List<FormWidget> widgets = WidgetBuilderFactory.getXMLWidgetBuilder().getPageWidgets(page, true);

        assertEquals(3, widgets.size());
        // The widgets come in document order: country at 0, city at 1, items at 2.
        final FormWidget city = widgets.get(1);
        assertEquals("paris", city.getAvailableValuesAfterEvent().get(0).getValue());
        assertEquals("cities", city.getAvailableValuesAfterEventConnectors().get(0).getId());
        final FormWidget items = widgets.get(2);
        assertEquals(WidgetType.WIDGETS_GROUP, items.getType());
        assertTrue(items.isMultiple());
        assertEquals("item", items.getIteratorName());
        assertEquals("1", items.getMinInstancesExpression().getContent());
        assertEquals("first-row", items.getRowsStyles().get(0));
        assertEquals("remove", items.getRemoveItemLabelStyle());
        final FormWidget itemName = items.getChildWidgets().get(0).getChildWidgets().get(0);
        assertEquals(Arrays.asList(1, 2, 0, 3, "name-cell"), Arrays.asList(itemName.getWidgetPositionInGroup().getRow(),
                itemName.getWidgetPositionInGroup().getColumn(), itemName.getWidgetPositionInGroup().getRowspan(),
                itemName.getWidgetPositionInGroup().getColspan(), itemName.getWidgetPositionInGroup().getCellStyles()));
        assertEquals(Collections.singleton("country"), itemName.getDependsOnWidgets());
        assertEquals(Collections.singleton("country"), itemName.getIsUpdatedByWidgets());
        assertEquals("shown", itemName.getDisplayAfterEventExpression().getName());
        assertEquals("field_country", itemName.getValueAfterEventConnectors().get(0).getInputParameters().get("text").getContent());
        assertEquals("nameValue", itemName.getValueAfterEventExpression().getName());
        assertFalse(itemName.isReadOnly());

        // Index 2 is the items group again, now read in view mode.
        final FormWidget viewItemName = WidgetBuilderFactory.getXMLWidgetBuilder().getPageWidgets(page, false).get(2).getChildWidgets().get(0)
                .getChildWidgets().get(0);
        assertTrue(viewItemName.isReadOnly());
    }

    @Test
    public void readsTheRedirectionActionsWithTheirConnector() throws Exception {
        // Two actions, in order: a connector action carrying an input parameter, then an
        // assignment to requester.
        final String form = "<form id='request'><redirection-url><actions>"
                + "<action type='EXECUTE_CONNECTOR'><connector><id>mailer</id><version>1.0</version><name>mail</name><throw-exception>true</throw-exception>"
                + "<input-parameters><input-parameter name='to'><expression><name>to</name><content>field_email</content>"
                + "<expression-type>TYPE_INPUT</expression-type><return-type>java.lang.String</return-type></expression></input-parameter></input-parameters>"
                + "</connector></action>"
                + "<action type='ASSIGNMENT'><variable>requester</variable><expression><name>requesterValue</name><content>field_name</content>"
                + "<expression-type>TYPE_INPUT</expression-type><return-type>java.lang.String</return-type></expression></action>"
                + "</actions></redirection-url></form>";
        final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(form.getBytes(StandardCharsets.UTF_8)));

        // The cast is needed because getRedirectionActions is declared on the extended builder
        // interface.
        final List<FormAction> actions = ((IXMLWidgetBuilderExt) WidgetBuilderFactory.getXMLWidgetBuilder())
                .getRedirectionActions(document.getDocumentElement());

        // The actions keep their document order.
        assertEquals(ActionType.EXECUTE_CONNECTOR, actions.get(0).getType());
        assertEquals("mailer", actions.get(0).getConnector().getId());
        assertTrue(actions.get(0).getConnector().isThrowingException());
        assertEquals("field_email", actions.get(0).getConnector().getInputParameters().get("to").getContent());
        assertEquals("requester", actions.get(1).getVariableName());
        assertEquals("field_name", actions.get(1).getExpression().getContent());
    }

}
