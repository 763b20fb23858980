/*
 * Renders submitted form fields as a single log string, expanding multiple values into one entry
 * per element and leaving out the content of fields that have child widgets.
 */
package org.telnevio.forms.server.provider.util;

import java.util.Map;

import org.telnevio.forms.client.model.FormFieldValue;
import org.telnevio.forms.client.model.MultipleFormFieldValue;
import org.telnevio.forms.server.util.FormLogger;
import org.telnevio.forms.server.util.IFormLogger;

public class FormLoggerExt extends FormLogger implements IFormLogger {

    public FormLoggerExt(final String className) {
        super(className);
    }

    @Override
    protected String getFormFieldStringRepresentation(String returnedStr, final Map<String, FormFieldValue> submittedFields) {
        // The counter puts " ; " after every entry except the last; a field with child widgets
        // renders as an empty string, but its separator still appears.
        int i = 0;
        for (final Map.Entry<String, FormFieldValue> entry : submittedFields.entrySet()) {
            i++;
            final String fieldName = entry.getKey();
            final FormFieldValue fieldValue = entry.getValue();
            returnedStr += buildFieldValueString(entry, fieldName, fieldValue);
            if (i < submittedFields.size()) {
                returnedStr += " ; ";
            }
        }
        return returnedStr;
    }

    private String buildFieldValueString(final Map.Entry<String, FormFieldValue> entry, final String fieldName, final FormFieldValue fieldValue) {
        String str = "";
        // Fields with child widgets yield an empty string; entry.getValue() is the same object as
        // fieldValue.
        if (!fieldValue.hasChildWidgets()) {
            if (fieldValue instanceof MultipleFormFieldValue) {
                str += formatMultipleLogField(fieldName, fieldValue);

            } else {
                str += formatLogField(fieldName, entry.getValue());

            }
        }
        return str;
    }

    private String formatMultipleLogField(final String fieldName, final FormFieldValue fieldValue) {
        String str = "";
        int i = 0;
        // Every element is logged under the parent's field name, joined by " ; "; an empty list
        // gives an empty string.
        for (final FormFieldValue multipleFormFieldValue : ((MultipleFormFieldValue) fieldValue).getMultipleFieldValues()) {
            str += formatLogField(fieldName, multipleFormFieldValue);
            if (++i < ((MultipleFormFieldValue) fieldValue).getMultipleFieldValues().size()) {
                str += " ; ";
            }
        }
        return str;
    }

}
