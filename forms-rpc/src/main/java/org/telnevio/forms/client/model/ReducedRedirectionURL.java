package org.telnevio.forms.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Evaluated redirection URL of a form, as the client gets it
 */
public class ReducedRedirectionURL implements IsSerializable {

    private String url;

    private boolean editMode;

    public ReducedRedirectionURL() {
    }

    public ReducedRedirectionURL(final String url, final boolean editMode) {
        this.url = url;
        this.editMode = editMode;
    }

    public String getUrl() {
        return url;
    }

    public boolean isEditMode() {
        return editMode;
    }

}
