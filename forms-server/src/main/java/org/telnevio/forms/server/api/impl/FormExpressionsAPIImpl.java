/*
 * Base for evaluating form expressions against a process definition, a process instance or a task,
 * using the submitted field values. The evaluation itself is left to subclasses. The concrete
 * helpers serve them: one builds an evaluator bound to the session, one reads a process instance
 * from the engine, one takes a single value out of a result map, and one turns a field's value
 * into an engine document, either from an uploaded temporary file or from a URL.
 */
package org.telnevio.forms.server.api.impl;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.telnevio.console.common.server.utils.BPMExpressionEvaluationException;
import org.telnevio.engine.api.Engine;
import org.telnevio.engine.bpm.document.DocumentValue;
import org.telnevio.engine.exception.EngineException;
import org.telnevio.engine.session.APISession;
import org.telnevio.engine.session.InvalidSessionException;
import org.telnevio.forms.client.model.Expression;
import org.telnevio.forms.client.model.FormFieldValue;
import org.telnevio.forms.server.accessor.api.EngineClientFactoryExt;
import org.telnevio.forms.server.accessor.api.utils.ProcessInstanceAccessor;
import org.telnevio.forms.server.api.impl.util.TenantFolder;
import org.telnevio.forms.server.exception.BPMEngineException;
import org.telnevio.forms.server.exception.FileTooBigException;

/**
 * API to evaluate the expressions of the forms, with the values of their fields, on a process definition, a process
 * instance or a task.
 */
public abstract class FormExpressionsAPIImpl {

    /**
     * @return an Object[] holding the value of the field, then the documents it attaches
     */
    protected abstract Serializable evaluateFieldValueActionExpression(APISession session, String fieldId, Map<String, FormFieldValue> fieldValues,
            Locale locale, boolean deleteDocument) throws FileTooBigException, IOException, InvalidSessionException, BPMEngineException;

    /**
     * @return the context, holding an entry "field_ID" for each field
     */
    public abstract Map<String, Serializable> generateGroovyContext(APISession session, Map<String, FormFieldValue> fieldValues, Locale locale,
            Map<String, Serializable> context, boolean deleteDocuments) throws FileTooBigException, IOException, InvalidSessionException, BPMEngineException;

    /**
     * Each single-expression evaluation has an overload that also takes a context map. The plural
     * forms take a list of expressions and return a map of results.
     */
    public abstract Serializable evaluateActivityExpression(APISession session, long activityInstanceID, Expression expression,
            Map<String, FormFieldValue> fieldValues, Locale locale, boolean isCurrentValue) throws BPMEngineException, InvalidSessionException,
            FileTooBigException, IOException, BPMExpressionEvaluationException;

    public abstract Serializable evaluateActivityExpression(APISession session, long activityInstanceID, Expression expression,
            Map<String, FormFieldValue> fieldValues, Locale locale, boolean isCurrentValue, Map<String, Serializable> context) throws BPMEngineException,
            InvalidSessionException, FileTooBigException, IOException, BPMExpressionEvaluationException;

    public abstract Serializable evaluateInstanceExpression(APISession session, long processInstanceID, Expression expression,
            Map<String, FormFieldValue> fieldValues, Locale locale, boolean isCurrentValue) throws BPMEngineException, InvalidSessionException,
            FileTooBigException, IOException, BPMExpressionEvaluationException;

    public abstract Serializable evaluateInstanceExpression(APISession session, long processInstanceID, Expression expression,
            Map<String, FormFieldValue> fieldValues, Locale locale, boolean isCurrentValue, Map<String, Serializable> context) throws BPMEngineException,
            InvalidSessionException, FileTooBigException, IOException, BPMExpressionEvaluationException;

    public abstract Serializable evaluateProcessExpression(APISession session, long processDefinitionID, Expression expression,
            Map<String, FormFieldValue> fieldValues, Locale locale) throws BPMEngineException, InvalidSessionException, FileTooBigException, IOException,
            BPMExpressionEvaluationException;

    public abstract Serializable evaluateProcessExpression(APISession session, long processDefinitionID, Expression expression,
            Map<String, FormFieldValue> fieldValues, Locale locale, Map<String, Serializable> context) throws BPMEngineException, InvalidSessionException,
            FileTooBigException, IOException, BPMExpressionEvaluationException;

    public abstract Map<String, Serializable> evaluateActivityExpressions(APISession session, long activityInstanceID, List<Expression> expressions,
            Map<String, FormFieldValue> fieldValues, Locale locale, boolean isCurrentValue, Map<String, Serializable> context) throws BPMEngineException,
            InvalidSessionException, FileTooBigException, IOException, BPMExpressionEvaluationException;

    public abstract Map<String, Serializable> evaluateInstanceExpressions(APISession session, long processInstanceID, List<Expression> expressions,
            Map<String, FormFieldValue> fieldValues, Locale locale, boolean isCurrentValue, Map<String, Serializable> context) throws BPMEngineException,
            InvalidSessionException, FileTooBigException, IOException, BPMExpressionEvaluationException;

    public abstract Map<String, Serializable> evaluateProcessExpressions(APISession session, long processDefinitionID, List<Expression> expressions,
            Map<String, FormFieldValue> fieldValues, Locale locale, Map<String, Serializable> context) throws BPMEngineException, InvalidSessionException,
            FileTooBigException, IOException, BPMExpressionEvaluationException;

    /**
     * A new client factory, engine client and evaluator are made on each call and tied to that
     * session. Nothing is kept between calls.
     */
    protected ProcessInstanceExpressionsEvaluator getProcessInstanceExpressionEvaluator(final APISession session) {
        return new ProcessInstanceExpressionsEvaluator(new EngineClientFactoryExt().createExpressionEvaluatorEngineClient(session));
    }

    public ProcessInstanceAccessor getProcessInstanceAccessor(final APISession session, final long processInstanceID) throws BPMEngineException {
        try {
            // Fetches the process instance from the engine at call time. Engine failures become
            // BPMEngineException with the message and cause kept, so callers handle a single
            // exception type.
            return new ProcessInstanceAccessor(Engine.getProcessAPI(session).getProcessInstance(processInstanceID));
        } catch (final EngineException e) {
            throw new BPMEngineException(e.getMessage(), e);
        }
    }

    /**
     * @return the first value of the map, or null when it is empty
     */
    protected Serializable getFirstResult(final Map<String, Serializable> results) {
        // Which value comes first follows the map's iteration order, and for a HashMap with
        // several entries that is not the order of insertion, so the result is predictable only
        // for maps of one entry. Example: {} gives null, and {"amount"=12} gives 12.
        return results.isEmpty() ? null : results.values().iterator().next();
    }

    /**
     * The document of a field: an uploaded file (value type java.io.File) of the tenant's temporary folder, deleted
     * when asked, or else a URL
     * 
     * @return the document, or null when the field holds none
     */
    protected DocumentValue getDocumentValue(final APISession session, final FormFieldValue fieldValue, final boolean deleteDocument)
            throws FileTooBigException, IOException {
        // The field value must be a String holding a path or URL, or the cast fails. Both null and
        // "" mean the field holds no document.
        final String uri = (String) fieldValue.getValue();
        if (uri == null || uri.length() == 0) {
            return null;
        }
        // Only the value type "java.io.File" marks an upload. Any other type, such as
        // "java.lang.String", makes the string itself the document's URL.
        if (!File.class.getName().equals(fieldValue.getValueType())) {
            return new DocumentValue(uri);
        }
        // The path is looked up through the temporary folder of the session's tenant.
        final File file = getTenantFolder().getTempFile(uri, session.getTenantId());
        // A document name set on the field takes precedence over the temporary file's own name.
        final String fileName = fieldValue.getDocumentName() != null ? fieldValue.getDocumentName() : file.getName();
        // The whole file is read into memory. The content type comes from Files.probeContentType
        // and may be null when the platform cannot tell it. A read failure throws IOException
        // before any deletion, which leaves the file in place.
        final DocumentValue documentValue = new DocumentValue(Files.readAllBytes(file.toPath()), Files.probeContentType(file.toPath()), fileName);
        if (deleteDocument) {
            // Deleted only after its bytes are copied into the document value, so the returned
            // value stays usable without the file.
            file.delete();
        }
        return documentValue;
    }

    protected TenantFolder getTenantFolder() {
        // A new TenantFolder is made on each call. Because the method is protected, it can be
        // overridden to point the lookups elsewhere.
        return new TenantFolder();
    }

}
