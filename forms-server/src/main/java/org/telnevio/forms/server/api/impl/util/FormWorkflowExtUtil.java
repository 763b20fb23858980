package org.telnevio.forms.server.api.impl.util;

/**
 * Utility class for form workflow
 * 
 */
public class FormWorkflowExtUtil extends FormWorkflowUtil {

    /**
     * the label of the execute actions and terminate action
     */
    public static final String EXECUTE_ACTIONS_AND_TERMINATE_EXT = "executeActionsAndTerminateExt";

    /**
     * the label of the execute actions, create instance and go to confirmation action
     */
    public static final String EXECUTE_ACTIONS_AND_START_INSTANCE_EXT = "executeActionsAndStartInstanceExt";

    /**
     * the key for the list of connector information
     */
    public static final String CONNECTORS_LIST_KEY = "CONNECTORS_LIST_KEY";

}
