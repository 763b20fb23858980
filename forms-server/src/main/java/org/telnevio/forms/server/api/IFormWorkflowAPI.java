package org.telnevio.forms.server.api;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.telnevio.engine.session.APISession;
import org.telnevio.forms.client.model.FormAction;
import org.telnevio.forms.client.model.FormFieldValue;
import org.telnevio.forms.client.model.exception.FormAlreadySubmittedException;
import org.telnevio.forms.server.exception.BPMEngineException;
import org.telnevio.forms.server.exception.FileTooBigException;

/**
 * API for Form workflow manipulation: the submission of a form.
 */
public interface IFormWorkflowAPI {

    /**
     * Execute the actions of a process's form and start an instance of the process
     * 
     * @return the id of the new process instance
     */
    long executeActionsAndStartInstance(APISession session, long processDefinitionID, Map<String, FormFieldValue> fieldValues, List<FormAction> actions,
            Locale locale, Map<String, Serializable> context) throws BPMEngineException, FileTooBigException, IOException;

    /**
     * Execute the actions of a task's form and the task
     * 
     * @throws FormAlreadySubmittedException
     *             when the task was already executed
     */
    void executeActionsAndTerminate(APISession session, long activityInstanceID, Map<String, FormFieldValue> fieldValues, List<FormAction> actions,
            Locale locale, Map<String, Serializable> context) throws BPMEngineException, FileTooBigException, IOException, FormAlreadySubmittedException;

}
