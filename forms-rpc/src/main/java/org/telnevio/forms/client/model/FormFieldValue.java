/*
 * Holds a field value passed between client and server. It has a Serializable value with its type
 * name, and optionally a modifier, a document flag and name, and child values keyed by id for a
 * group. FormsServletExt builds one from a value-after-event result, with the result's class name
 * as type.
 */
package org.telnevio.forms.client.model;

import java.io.Serializable;
import java.util.Map;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Value of a form field: a plain value, a document, or the values of the child fields of a group
 */
public class FormFieldValue implements IsSerializable {

    private Serializable value;

    private String valueType;

    private String modifier;

    private boolean document;

    private String documentName;

    /**
     * Null means no children. hasChildWidgets tests exactly this, so an empty map still reports
     * child widgets.
     */
    private Map<String, FormFieldValue> childFormFieldValues;

    public FormFieldValue() {
    }

    /**
     * valueType comes from the caller; nothing checks that it matches the class of value.
     */
    public FormFieldValue(final Serializable value, final String valueType) {
        this.value = value;
        this.valueType = valueType;
    }

    public Serializable getValue() {
        return value;
    }

    public void setValue(final Serializable value) {
        this.value = value;
    }

    public String getValueType() {
        return valueType;
    }

    public String getModifier() {
        return modifier;
    }

    public void setModifier(final String modifier) {
        this.modifier = modifier;
    }

    public boolean isDocument() {
        return document;
    }

    public void setDocument(final boolean document) {
        this.document = document;
    }

    public String getDocumentName() {
        return documentName;
    }

    public void setDocumentName(final String documentName) {
        this.documentName = documentName;
    }

    /**
     * Checks only for null, not for size.
     */
    public boolean hasChildWidgets() {
        return childFormFieldValues != null;
    }

    public Map<String, FormFieldValue> getChildFormFieldValues() {
        return childFormFieldValues;
    }

    public void setChildFormFieldValues(final Map<String, FormFieldValue> childFormFieldValues) {
        this.childFormFieldValues = childFormFieldValues;
    }

}
