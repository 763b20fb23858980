package org.telnevio.forms.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * The part of a form widget that the client sends back to the server
 */
public class ReducedFormWidget implements IsSerializable {

    /**
     * Position of an item (a label for instance) around the widget
     */
    public enum ItemPosition {
        TOP, BOTTOM, LEFT, RIGHT
    }

    private String id;

    public ReducedFormWidget() {
    }

    public ReducedFormWidget(final String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

}
