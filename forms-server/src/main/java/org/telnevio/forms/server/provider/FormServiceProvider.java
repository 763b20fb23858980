package org.telnevio.forms.server.provider;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.telnevio.console.common.server.utils.BPMExpressionEvaluationException;
import org.telnevio.forms.client.model.Expression;
import org.telnevio.forms.client.model.FormAction;
import org.telnevio.forms.client.model.exception.FormAlreadySubmittedException;
import org.telnevio.forms.client.model.exception.SessionTimeoutException;
import org.telnevio.forms.server.exception.BPMEngineException;
import org.telnevio.forms.server.exception.FileTooBigException;
import org.telnevio.forms.server.exception.FormNotFoundException;
import org.telnevio.forms.server.exception.FormSubmissionException;
import org.w3c.dom.Document;

/**
 * Forms service provider API: what the forms server asks of the BPM engine, for the process, process instance or task
 * that the URL context of a form names.
 */
public interface FormServiceProvider {

    /**
     * @return the form definition document of the process
     */
    Document getFormDefinitionDocument(Map<String, Object> context) throws BPMEngineException, SessionTimeoutException;

    /**
     * @return the deployment date of the process
     */
    Date getDeploymentDate(Map<String, Object> context) throws BPMEngineException, SessionTimeoutException;

    /**
     * Evaluate an expression with the values of the form's fields, in the context's transient data
     */
    Serializable resolveExpression(Expression expression, Map<String, Object> context) throws BPMEngineException, BPMExpressionEvaluationException,
            FileTooBigException, IOException, SessionTimeoutException;

    /**
     * Submit a form: on a process the actions start an instance, on a task they execute it
     * 
     * @return what was submitted: the ids of the process instance started ("instance") and of its task ("task"), or of
     *         the task executed ("task")
     */
    Map<String, Object> executeActions(List<FormAction> actions, Map<String, Object> context) throws FileTooBigException, FormNotFoundException,
            FormAlreadySubmittedException, FormSubmissionException, SessionTimeoutException, IOException;

}
