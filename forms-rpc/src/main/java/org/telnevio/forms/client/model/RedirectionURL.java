/*
 * Pairs the expression that yields a form's redirection URL with an edit-mode flag.
 * FormsServletExt resolves the expression and sends the result's string form, with the same flag,
 * as a ReducedRedirectionURL.
 */
package org.telnevio.forms.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Redirection URL of a form: the expression that gives the URL
 */
public class RedirectionURL implements IsSerializable {

    private Expression urlExpression;

    private boolean editMode;

    public RedirectionURL() {
    }

    public RedirectionURL(final Expression urlExpression) {
        this.urlExpression = urlExpression;
    }

    public Expression getUrlExpression() {
        return urlExpression;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(final boolean editMode) {
        this.editMode = editMode;
    }

}
