/*
 * Writes forms-server messages through java.util.logging, appending every submitted field found in
 * the context, as name = value, to each message that has a form context.
 */
package org.telnevio.forms.server.util;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.telnevio.forms.client.model.FormFieldValue;

/**
 * Implementation of {@link IFormLogger} on java.util.logging: the fields submitted, found in the context under
 * "fieldValues", follow the message.
 */
public class FormLogger implements IFormLogger {

    private final Logger logger;

    public FormLogger(final String className) {
        logger = Logger.getLogger(className);
    }

    @Override
    public boolean isLoggable(final Level level) {
        return logger.isLoggable(level);
    }

    @Override
    public void log(final Level level, final String message, final Map<String, Object> context) {
        logger.log(level, getMessageWithContext(message, context));
    }

    @Override
    public void log(final Level level, final String message, final Throwable e, final Map<String, Object> context) {
        logger.log(level, getMessageWithContext(message, context), e);
    }

    @SuppressWarnings("unchecked")
    private String getMessageWithContext(final String message, final Map<String, Object> context) {
        final Map<String, FormFieldValue> submittedFields = (Map<String, FormFieldValue>) context.get("fieldValues");
        // With no fields, or an empty map, the message is written unchanged.
        if (submittedFields == null || submittedFields.isEmpty()) {
            return message;
        }
        return getFormFieldStringRepresentation(message + " - submitted fields: ", submittedFields);
    }

    /**
     * @return the string followed by each submitted field
     */
    protected String getFormFieldStringRepresentation(String returnedStr, final Map<String, FormFieldValue> submittedFields) {
        for (final Map.Entry<String, FormFieldValue> entry : submittedFields.entrySet()) {
            // Example: fields name "x" and age 3 give "msg - submitted fields: name = x ; age = 3
            // ; ", with the fields in the map's iteration order.
            returnedStr += formatLogField(entry.getKey(), entry.getValue()) + " ; ";
        }
        return returnedStr;
    }

    protected String formatLogField(final String fieldName, final FormFieldValue fieldValue) {
        // The value goes through string concatenation, so a null value shows as "null".
        return fieldName + " = " + fieldValue.getValue();
    }

}
