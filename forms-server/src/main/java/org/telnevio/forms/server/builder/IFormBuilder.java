package org.telnevio.forms.server.builder;

import org.telnevio.forms.client.model.FormType;
import org.telnevio.forms.client.model.WidgetType;
import org.telnevio.forms.server.exception.InvalidFormDefinitionException;
import org.w3c.dom.Document;

/**
 * Builder of a form definition document: each call adds an element under the nearest element that may hold it.
 */
public interface IFormBuilder {

    /**
     * Start a new form definition
     * 
     * @return this object
     * @throws InvalidFormDefinitionException
     *             if the document can't be created
     */
    IFormBuilder createFormDefinition() throws InvalidFormDefinitionException;

    IFormBuilder addForm(String formId, FormType formType) throws InvalidFormDefinitionException;

    IFormBuilder addPage(String pageId) throws InvalidFormDefinitionException;

    IFormBuilder addWidget(String widgetId, WidgetType widgetType) throws InvalidFormDefinitionException;

    /**
     * @return the form definition document
     */
    Document done();

}
