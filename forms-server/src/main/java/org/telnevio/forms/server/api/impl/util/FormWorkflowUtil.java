package org.telnevio.forms.server.api.impl.util;

/**
 * Utility class for form workflow; the extension adds its constants to it.
 */
public class FormWorkflowUtil {

}
