package org.telnevio.forms.client.model;

/**
 * Types of the widgets of a form
 */
public enum WidgetType {
    TEXTBOX, LISTBOX, TABLE, WIDGETS_GROUP
}
