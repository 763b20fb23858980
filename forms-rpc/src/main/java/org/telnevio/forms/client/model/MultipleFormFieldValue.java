package org.telnevio.forms.client.model;

import java.util.List;

/**
 * Value of a multiple form field: one value for each of its instances
 */
public class MultipleFormFieldValue extends FormFieldValue {

    private List<FormFieldValue> multipleFieldValues;

    public MultipleFormFieldValue() {
    }

    public MultipleFormFieldValue(final List<FormFieldValue> multipleFieldValues) {
        this.multipleFieldValues = multipleFieldValues;
    }

    public List<FormFieldValue> getMultipleFieldValues() {
        return multipleFieldValues;
    }

}
