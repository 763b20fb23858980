package org.telnevio.forms.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Available value of a form field: the label shown and the value submitted
 */
public class ReducedFormFieldAvailableValue implements IsSerializable {

    private String label;

    private String value;

    public ReducedFormFieldAvailableValue() {
    }

    public ReducedFormFieldAvailableValue(final String label, final String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

}
