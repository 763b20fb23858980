package org.telnevio.forms.client.model;

/**
 * Type of a form: an entry form can be submitted, a view form only displays
 */
public enum FormType {
    entry, view
}
