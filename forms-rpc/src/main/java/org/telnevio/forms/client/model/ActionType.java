package org.telnevio.forms.client.model;

/**
 * Type of the actions and output operations of a form
 */
public enum ActionType {
    ASSIGNMENT, EXECUTE_CONNECTOR
}
