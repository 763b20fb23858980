package org.telnevio.forms.client.rpc;

/**
 * Async counterpart of {@link FormsService}
 */
public interface FormsServiceAsync {

}
