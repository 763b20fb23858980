package org.telnevio.forms.server.api.impl;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.telnevio.forms.server.exception.BPMEngineException;
import org.telnevio.console.common.server.utils.BPMExpressionEvaluationException;
import org.telnevio.engine.bpm.document.DocumentValue;
import org.telnevio.engine.session.APISession;
import org.telnevio.engine.session.InvalidSessionException;
import org.telnevio.forms.client.model.Expression;
import org.telnevio.forms.client.model.FormFieldValue;
import org.telnevio.forms.client.model.MultipleFormFieldValue;
import org.telnevio.forms.server.accessor.api.EngineClientFactoryExt;
import org.telnevio.forms.server.accessor.api.ExpressionEvaluatorEngineClient;
import org.telnevio.forms.server.api.impl.util.ExpressionAdapter;
import org.telnevio.forms.server.builder.IFormBuilderExt;
import org.telnevio.forms.server.exception.FileTooBigException;

/**
 * 
 * FormExpressionsAPI implementation using the form extended model. This class is used to evaluate expressions on FormFieldValues
 * 
 * 
 */
public class FormExpressionsAPIExtImpl extends FormExpressionsAPIImpl{

    /**
     * The context key under which generateGroovyContext stores the merged attachments map.
     */
    public static final String ATTACHMENTS = "attachments";

    protected BPMEngineAPIUtilExt bpmEngineAPIUtilExt = new BPMEngineAPIUtilExt();

    private static Logger LOGGER = Logger.getLogger(FormExpressionsAPIExtImpl.class.getName());

    private final EngineClientFactoryExt engineClientFactory = new EngineClientFactoryExt();

    /**
     * Evaluate value of a FormFieldValue object for afterwards using it in
     * expression
     * 
     * @param session
     * @param fieldId The identifier of the form field
     * @param fieldValues The List of all form fields values
     * @param locale
     * @param deleteDocument Boolean telling if the document must be deleted if it is a temporary file
     * @return An Object[] containing first the value of the
     *         field and second the map of temporary file attached to the form.
     *         The keys are the field name and the value the associated files
     * @throws FileTooBigException
     * @throws IOException
     * @throws InvalidSessionException
     * @throws BPMEngineException
     */
    @Override
    protected Serializable evaluateFieldValueActionExpression(final APISession session, final String fieldId,
            final Map<String, FormFieldValue> fieldValues, final Locale locale, final boolean deleteDocument) throws FileTooBigException, IOException,
            InvalidSessionException, BPMEngineException {
        // When fieldValues has no entry for fieldId, both slots of the returned array stay null.
        Serializable[] result = new Serializable[2];
        final FormFieldValue fieldValue = fieldValues.get(fieldId);
        if (fieldValue != null) {
            // LinkedHashMap keeps insertion order, so the document list built from this map for a
            // new list of documents follows the order in which the elements were evaluated.
            final Map<String, Serializable> attachments = new LinkedHashMap<String, Serializable>();
            // The top-level call starts with no element index and outside any group. The result
            // array holds the value first and this field's attachments second.
            final Serializable value = evaluateFieldValueActionExpression(session, fieldId, fieldValue, attachments, null, false, deleteDocument);
            result = new Serializable[] { value, (Serializable) attachments };
        }
        return result;
    }

    /**
     * 
     * @param session
     * @param fieldId The identifier of the form field
     * @param fieldValue The FormFieldValue
     * @param deleteDocument Boolean telling if the document must be deleted if it is a temporary file
     * @return the evaluated value of the field; documents attached to the form are added to the attachments map
     * @throws FileTooBigException
     * @throws IOException
     * @throws InvalidSessionException
     * @throws BPMEngineException
     */
    protected Serializable evaluateFieldValueActionExpression(final APISession session, final String fieldId, final FormFieldValue fieldValue,
            final Map<String, Serializable> attachments, final String multipleElementIndex, final boolean isChildOfGroup, final boolean deleteDocument)
            throws FileTooBigException, IOException, InvalidSessionException, BPMEngineException {
        Serializable result = null;
        // The order of these checks matters. A MultipleFormFieldValue is always iterated element
        // by element, even if it also reports child widgets or a document. deleteTempFiles uses
        // the same order so that it visits the same leaves.
        if (fieldValue instanceof MultipleFormFieldValue) {
            result = evaluateMultipleFieldValueActionExpression(session, fieldId, fieldValue, attachments, multipleElementIndex, deleteDocument);
        } else if (fieldValue.hasChildWidgets()) {
            result = evaluateGroupFieldValueActionExpression(session, fieldValue, attachments, multipleElementIndex, deleteDocument);
        } else if (fieldValue.isDocument()) {
            result = evaluateDocumentFieldValueActionExpression(session, fieldId, fieldValue, attachments, multipleElementIndex, isChildOfGroup, deleteDocument);
        } else {
            // A plain field's value is passed on unchanged.
            result = fieldValue.getValue();
        }
        return result;
    }

    protected Serializable evaluateDocumentFieldValueActionExpression(final APISession session, final String fieldId, final FormFieldValue fieldValue,
            final Map<String, Serializable> attachments, final String multipleElementIndex, final boolean isChildOfGroup, final boolean deleteDocument)
            throws FileTooBigException, IOException, BPMEngineException {
        Serializable value;
        // A document at top level, outside any group or multiple element, is returned as the
        // DocumentValue itself and is not added to attachments. Inside a group or a multiple
        // element, the DocumentValue goes into attachments and the field's value becomes the
        // attachment key string.
        if (multipleElementIndex == null) {
            final DocumentValue documentValue = getDocumentValue(session, fieldValue, deleteDocument);
            if (isChildOfGroup) {
                value = fillInAttachmentsMap(fieldId, fieldValue, attachments, multipleElementIndex, documentValue);
            } else {
                value = documentValue;
            }
        } else {
            value = fillInAttachmentsMap(fieldId, fieldValue, attachments, multipleElementIndex, getDocumentValue(session, fieldValue, deleteDocument));
        }
        return value;
    }

    /**
     * Children are evaluated with isChildOfGroup true and the group's element index, so their
     * documents go into attachments and the map holds the attachment keys.
     */
    protected Serializable evaluateGroupFieldValueActionExpression(final APISession session, final FormFieldValue fieldValue,
            final Map<String, Serializable> attachments, final String multipleElementIndex, final boolean deleteDocument) throws FileTooBigException,
            IOException, BPMEngineException {
        final HashMap<String, Serializable> result = new HashMap<String, Serializable>();
        final Map<String, FormFieldValue> childFieldValues = fieldValue.getChildFormFieldValues();
        for (final Entry<String, FormFieldValue> childFieldValueEntry : childFieldValues.entrySet()) {
            result.put(childFieldValueEntry.getKey(), evaluateFieldValueActionExpression(session, childFieldValueEntry.getKey(),
                    childFieldValueEntry.getValue(), attachments, multipleElementIndex, true, deleteDocument));
        }
        return result;
    }

    protected Serializable evaluateMultipleFieldValueActionExpression(final APISession session, final String fieldId, final FormFieldValue fieldValue,
            final Map<String, Serializable> attachments, final String multipleElementIndex, final boolean deleteDocument) throws FileTooBigException, IOException,
            BPMEngineException {
        final ArrayList<Serializable> result = new ArrayList<Serializable>();
        final MultipleFormFieldValue multipleFieldValue = (MultipleFormFieldValue) fieldValue;
        int index = 0;
        String newIndex;
        // Element indexes accumulate along nested multiple fields. A top-level multiple gives
        // elements "0", "1" and so on. A multiple nested in element "1" gives "1_0", "1_1" and so
        // on. The index is only used to build attachment keys.
        if (multipleElementIndex == null) {
            newIndex = "";
        } else {
            newIndex = multipleElementIndex + "_";
        }
        // Every element is evaluated under the field id of the multiple field itself, so
        // attachment keys differ only by index and UUID.
        for (final FormFieldValue elementFieldValue : multipleFieldValue.getMultipleFieldValues()) {
            result.add(evaluateFieldValueActionExpression(session, fieldId, elementFieldValue, attachments, newIndex + index, false,
                    deleteDocument));
            index++;
        }
        return result;
    }

    /**
     * Builds the key under which a document is stored in the attachments map and returns that key,
     * which becomes the field's value in place of the document. A named document is keyed by its
     * name, so two documents with the same name overwrite each other in the map. Unnamed ones get
     * a random UUID suffix so they never collide. For example, field "doc" at element index "1_0"
     * gives "doc_1_0-" followed by a UUID.
     */
    protected String fillInAttachmentsMap(final String fieldId, final FormFieldValue fieldValue, final Map<String, Serializable> attachments,
            final String multipleElementIndex, final DocumentValue documentValue) {
        String attachmentMapKey;
        if (!IFormBuilderExt.NEW_LIST_OF_DOCUMENT.equals(fieldValue.getModifier())) {
            // attachments keys are the name of the document and if no name is given then a key built from the field id
            // is used
            if (fieldValue.getDocumentName() != null) {
                attachmentMapKey = fieldValue.getDocumentName();
            } else {
                if (multipleElementIndex == null) {
                    attachmentMapKey = fieldId + "-" + UUID.randomUUID();
                } else {
                    attachmentMapKey = fieldId + "_" + multipleElementIndex + "-" + UUID.randomUUID();
                }
            }
            attachments.put(attachmentMapKey, documentValue);
        } else {
            // For a new list of documents the document name is ignored and the key is the field id
            // followed directly by a UUID, with no separator. This way every element gets its own
            // entry even when several elements share a name.
            attachmentMapKey = fieldId + UUID.randomUUID().toString();
            attachments.put(attachmentMapKey, documentValue);
        }
        return attachmentMapKey;
    }

    /**
     * Generate Groovy context using an optional initial context. The context map will contain each field identified by it's id and the following fields :
     * <ul>
     * <li>attachments : the map of temporary uploaded file</li>
     * <li>locale : the locale of the form</li>
     * </ul>
     * 
     * @param session
     * @param fieldValues
     * @param locale
     * @param context
     * @param deleteDocuments Boolean telling if all temporary documents must be deleted
     * @return
     * @throws FileTooBigException
     * @throws IOException
     * @throws InvalidSessionException
     * @throws BPMEngineException
     */
    @Override
    public Map<String, Serializable> generateGroovyContext(final APISession session, final Map<String, FormFieldValue> fieldValues, final Locale locale,
            final Map<String, Serializable> context, final boolean deleteDocuments) throws FileTooBigException, IOException, InvalidSessionException,
            BPMEngineException {
        // A plain HashMap is enough here, because only lookups by key are made on the merged
        // attachments.
        final Map<String, Serializable> attachments = new HashMap<String, Serializable>();
        for (final Entry<String, FormFieldValue> fieldValuesEntry : fieldValues.entrySet()) {
            final String fieldId = fieldValuesEntry.getKey();
            // Temporary files are never deleted during evaluation, because deleteDocument is false
            // here. Removal happens in a single pass below, and only after every field has been
            // evaluated.
            final Serializable[] fieldValue = (Serializable[]) evaluateFieldValueActionExpression(session, fieldId, fieldValues, locale, false);
            // For a new list of documents, the context entry is the list of DocumentValues taken
            // from this field's attachments. Those attachments are not merged into the shared
            // attachments entry, and the list of keys in fieldValue[0] is dropped.
            if (IFormBuilderExt.NEW_LIST_OF_DOCUMENT.equals(fieldValuesEntry.getValue().getModifier())) {
                final List<DocumentValue> documentValueList = convertToDocumentValueList((Map<String, Serializable>) fieldValue[1]);
                context.put("field_" + fieldId, (Serializable) documentValueList);
            } else {
                context.put("field_" + fieldId, fieldValue[0]);
                // Attachments from all fields are merged into one map. A key already present from
                // an earlier field is overwritten by a later one.
                attachments.putAll((Map<String, Serializable>) fieldValue[1]);
            }
        }
        // Delete all the uploaded files
        if (deleteDocuments) {
            // Every field is visited, including new lists of documents, so all uploaded files are
            // removed at once.
            for (final FormFieldValue formfieldValue : fieldValues.values()) {
                deleteTempFiles(formfieldValue, session.getTenantId());
            }
        }
        // Field entries are all prefixed "field_", so they never clash with the "attachments" and
        // "locale" keys set here. The caller's context map is filled in place and the same
        // instance is returned.
        context.put(ATTACHMENTS, (Serializable) attachments);
        context.put("locale", locale);

        return context;
    }

    /**
     * Generates a List of DocumentValue out of the attachments map
     * 
     * @param attachments
     * @return
     */
    protected List<DocumentValue> convertToDocumentValueList(final Map<String, Serializable> attachments) {
        // Null entries are skipped. Every non-null value must be a DocumentValue, or the cast
        // throws ClassCastException.
        final List<DocumentValue> documentValues = new ArrayList<DocumentValue>();
        for (final Entry<String, Serializable> attachmentEntry : attachments.entrySet()) {
            if (attachmentEntry.getValue() != null) {
                documentValues.add((DocumentValue) attachmentEntry.getValue());
            }
        }
        return documentValues;
    }

    /**
     * Walks the same structure as the evaluation: elements of a multiple field, then the children
     * of a group, then the document leaves.
     */
    protected void deleteTempFiles(final FormFieldValue formfieldValue, final Long tenantId) throws IOException {
        if (formfieldValue instanceof MultipleFormFieldValue) {
            final MultipleFormFieldValue multipleFieldValue = (MultipleFormFieldValue) formfieldValue;
            for (final FormFieldValue elementFieldValue : multipleFieldValue.getMultipleFieldValues()) {
                deleteTempFiles(elementFieldValue, tenantId);
            }
        } else if (formfieldValue.hasChildWidgets()) {
            final Map<String, FormFieldValue> childFieldValues = formfieldValue.getChildFormFieldValues();
            for (final FormFieldValue childFieldValue : childFieldValues.values()) {
                deleteTempFiles(childFieldValue, tenantId);
            }
        } else if (formfieldValue.isDocument()) {
            deleteTempFile(formfieldValue, tenantId);
        }

    }

    protected void deleteTempFile(final FormFieldValue formfieldValue, final Long tenantId) throws IOException {
        final String uri = (String) formfieldValue.getValue();
        // Only values typed as java.io.File with a non-empty name are resolved as temporary files
        // in the tenant folder. A file that is already gone is skipped, and the result of delete
        // is ignored.
        if (File.class.getName().equals(formfieldValue.getValueType()) && uri != null && uri.length() != 0) {
            final File theSourceFile = getTenantFolder().getTempFile(uri, tenantId);
            if (theSourceFile.exists()) {
                theSourceFile.delete();
            }
        }
    }

    /**
     * Evaluate expression for an activity instance either as an on enter expression or as on finish expression, using some custom fields values.
     * 
     * @param session
     * @param activityInstanceID
     * @param expression
     * @param isCurrentValue
     * @param fieldValues
     * @param locale
     * @return the evaluated value
     * @throws BPMEngineException
     * @throws InvalidSessionException
     * @throws FileTooBigException
     * @throws IOException
     * @throws BPMExpressionEvaluationException
     */
    @Override
    public Serializable evaluateActivityExpression(final APISession session, final long activityInstanceID, final Expression expression,
            final Map<String, FormFieldValue> fieldValues, final Locale locale, final boolean isCurrentValue) throws BPMEngineException,
            InvalidSessionException, FileTooBigException, IOException, BPMExpressionEvaluationException {
        // A fresh context map is passed, so these overloads leave no entries in any map owned by
        // the caller.
        return evaluateActivityExpression(session, activityInstanceID, expression, fieldValues, locale, isCurrentValue, new HashMap<String, Serializable>());
    }

    /**
     * Evaluate expression for an activity instance either as an on enter expression or as on finish expression, using some custom fields values.
     * 
     * @param session
     * @param activityInstanceID
     * @param expression
     * @param isCurrentValue
     * @param fieldValues
     * @param locale
     * @param context
     * @return the evaluated value
     * @throws BPMEngineException
     * @throws InvalidSessionException
     * @throws FileTooBigException
     * @throws IOException
     * @throws BPMExpressionEvaluationException
     */
    @Override
    public Serializable evaluateActivityExpression(final APISession session, final long activityInstanceID, final Expression expression,
            final Map<String, FormFieldValue> fieldValues, final Locale locale, final boolean isCurrentValue, final Map<String, Serializable> context)
            throws BPMEngineException, InvalidSessionException, FileTooBigException, IOException, BPMExpressionEvaluationException {
        Serializable result = null;
        if (expression != null) {
            // The caller's context is filled in place with the locale and one "field_" entry per
            // field, and that same map is the evaluation context sent with the expression.
            final Map<org.telnevio.engine.expression.Expression, Map<String, Serializable>> expressionWithContext = new HashMap<org.telnevio.engine.expression.Expression, Map<String, Serializable>>();

            context.put("locale", locale);
            for (final Entry<String, FormFieldValue> fieldValuesEntry : fieldValues.entrySet()) {
                final String fieldId = fieldValuesEntry.getKey();
                // Only the field value is kept here. Attachments are discarded, so this context
                // has no "attachments" entry, unlike generateGroovyContext.
                final Serializable[] fieldValue = (Serializable[]) evaluateFieldValueActionExpression(session, fieldId, fieldValues, locale, false);
                context.put("field_" + fieldId, fieldValue[0]);
            }
            final ExpressionAdapter expressionAdapter = new ExpressionAdapter();
            expressionWithContext.put(expressionAdapter.getEngineExpression(expression), context);
            final ExpressionEvaluatorEngineClient engineClient = getEngineExpressionEvaluator(session);
            // True evaluates against the activity as it currently is. False evaluates against the
            // completed activity.
            if (isCurrentValue) {
                final Map<String, Serializable> evaluatedExpressions = engineClient.evaluateExpressionsOnActivityInstance(activityInstanceID, expressionWithContext);
                // Only one expression was submitted, so the first value of the result map is its
                // value. An empty result map makes next() throw NoSuchElementException.
                result = evaluatedExpressions.values().iterator().next();
            } else {
                final Map<String, Serializable> evaluatedExpressions = engineClient.evaluateExpressionsOnCompletedActivityInstance(activityInstanceID,
                        expressionWithContext);
                result = evaluatedExpressions.values().iterator().next();
            }
        } else if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, "The expression or its type are null");
        }
        return result;
    }

    /**
     * Evaluate expression for a process instance
     * 
     * @param session
     * @param processInstanceId
     * @param expression
     * @param isCurrentValue
     * @param fieldValues
     * @param locale
     * @return the value of the expression
     * @throws BPMEngineException
     * @throws InvalidSessionException
     * @throws FileTooBigException
     * @throws IOException
     * @throws BPMExpressionEvaluationException
     */
    @Override
    public Serializable evaluateInstanceExpression(final APISession session, final long processInstanceId, final Expression expression,
            final Map<String, FormFieldValue> fieldValues, final Locale locale, final boolean isCurrentValue) throws BPMEngineException,
            InvalidSessionException, FileTooBigException, IOException, BPMExpressionEvaluationException {
        // A fresh context map is passed, so the caller shares no map with the evaluation.
        return evaluateInstanceExpression(session, processInstanceId, expression, fieldValues, locale, isCurrentValue, new HashMap<String, Serializable>());
    }

    /**
     * Evaluate expression for a process instance.
     * 
     * @param session
     * @param processInstanceId
     * @param expression
     * @param isCurrentValue
     * @param fieldValues
     * @param locale
     * @param context
     * @return the value of the expression
     * @throws BPMEngineException
     * @throws InvalidSessionException
     * @throws FileTooBigException
     * @throws IOException
     * @throws BPMExpressionEvaluationException
     */
    @Override
    public Serializable evaluateInstanceExpression(final APISession session, final long processInstanceId, final Expression expression,
            final Map<String, FormFieldValue> fieldValues, final Locale locale, final boolean isCurrentValue, final Map<String, Serializable> context)
            throws BPMEngineException, InvalidSessionException, FileTooBigException, IOException, BPMExpressionEvaluationException {
        Serializable result = null;
        // A null expression is not evaluated and gives a null result. The message is only logged
        // at FINE level.
        if (expression != null) {
            final Map<org.telnevio.engine.expression.Expression, Map<String, Serializable>> expressionWithContext = new HashMap<org.telnevio.engine.expression.Expression, Map<String, Serializable>>();
            context.put("locale", locale);
            for (final Entry<String, FormFieldValue> fieldValuesEntry : fieldValues.entrySet()) {
                final String fieldId = fieldValuesEntry.getKey();
                final Serializable[] fieldValue = (Serializable[]) evaluateFieldValueActionExpression(session, fieldId, fieldValues, locale, false);
                context.put("field_" + fieldId, fieldValue[0]);
            }

            final ExpressionAdapter expressionAdapter = new ExpressionAdapter();
            expressionWithContext.put(expressionAdapter.getEngineExpression(expression), context);

            // isCurrentValue is inverted before it is passed to the evaluator.
            result = getFirstResult(getProcessInstanceExpressionEvaluator(session).evaluate(getProcessInstanceAccessor(session, processInstanceId),
                    expressionWithContext, !isCurrentValue));
        } else if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, "The expression or its type are null");
        }
        return result;
    }

    /**
     * A new engine client is created on each call. Nothing is cached between evaluations.
     */
    private ExpressionEvaluatorEngineClient getEngineExpressionEvaluator(final APISession session) throws BPMEngineException {
        return engineClientFactory.createExpressionEvaluatorEngineClient(session);
    }

    /**
     * Evaluate expression for a process definition.
     * 
     * @param session
     * @param processDefinitionID
     * @param expression
     * @param fieldValues
     * @param locale
     * @return the value of the expression
     * @throws BPMEngineException
     * @throws InvalidSessionException
     * @throws FileTooBigException
     * @throws IOException
     * @throws BPMExpressionEvaluationException
     */
    @Override
    public Serializable evaluateProcessExpression(final APISession session, final long processDefinitionID, final Expression expression,
            final Map<String, FormFieldValue> fieldValues, final Locale locale) throws BPMEngineException, InvalidSessionException, FileTooBigException,
            IOException, BPMExpressionEvaluationException {
        // A fresh context map is passed, so the caller shares no map with the evaluation.
        return evaluateProcessExpression(session, processDefinitionID, expression, fieldValues, locale, new HashMap<String, Serializable>());
    }

    /**
     * Evaluate expression for a process definition.
     * 
     * @param session
     * @param processDefinitionID
     * @param expression
     * @param fieldValues
     * @param locale
     * @param context
     * @return the value of the expression
     * @throws BPMEngineException
     * @throws InvalidSessionException
     * @throws FileTooBigException
     * @throws IOException
     * @throws BPMExpressionEvaluationException
     */
    @Override
    public Serializable evaluateProcessExpression(final APISession session, final long processDefinitionID, final Expression expression,
            final Map<String, FormFieldValue> fieldValues, final Locale locale, final Map<String, Serializable> context) throws BPMEngineException,
            InvalidSessionException, FileTooBigException, IOException, BPMExpressionEvaluationException {
        Serializable result = null;
        if (expression != null) {
            final Map<org.telnevio.engine.expression.Expression, Map<String, Serializable>> expressionWithContext = new HashMap<org.telnevio.engine.expression.Expression, Map<String, Serializable>>();
            context.put("locale", locale);
            for (final Entry<String, FormFieldValue> fieldValuesEntry : fieldValues.entrySet()) {
                final String fieldId = fieldValuesEntry.getKey();
                final Serializable[] fieldValue = (Serializable[]) evaluateFieldValueActionExpression(session, fieldId, fieldValues, locale, false);
                context.put("field_" + fieldId, fieldValue[0]);
            }

            final ExpressionAdapter expressionAdapter = new ExpressionAdapter();
            expressionWithContext.put(expressionAdapter.getEngineExpression(expression), context);

            final ExpressionEvaluatorEngineClient engineClient = getEngineExpressionEvaluator(session);
            // Only one expression was submitted, so the first value of the result is its value. An
            // empty result map makes next() throw NoSuchElementException.
            final Map<String, Serializable> evaluatedExpressions = engineClient.evaluateExpressionsOnProcessDefinition(processDefinitionID, expressionWithContext);
            result = evaluatedExpressions.values().iterator().next();
        } else if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, "The expression or its type are null");
        }
        return result;
    }

    /**
     * Evaluate some expressions for an activity instance either as an on enter expression or as on finish expression, using some custom fields values.
     * 
     * @param session
     * @param activityInstanceID
     * @param expressions
     * @param isCurrentValue
     * @param fieldValues
     * @param locale
     * @param context
     * @return the values of the evaluated expressions
     * @throws BPMEngineException
     * @throws InvalidSessionException
     * @throws FileTooBigException
     * @throws IOException
     * @throws BPMExpressionEvaluationException
     */
    @Override
    public Map<String, Serializable> evaluateActivityExpressions(final APISession session, final long activityInstanceID, final List<Expression> expressions,
            final Map<String, FormFieldValue> fieldValues, final Locale locale, final boolean isCurrentValue, final Map<String, Serializable> context)
            throws BPMEngineException, InvalidSessionException, FileTooBigException, IOException, BPMExpressionEvaluationException {
        Map<String, Serializable> result = new HashMap<String, Serializable>();
        final Map<org.telnevio.engine.expression.Expression, Map<String, Serializable>> expressionsToEvaluate = new HashMap<org.telnevio.engine.expression.Expression, Map<String, Serializable>>();
        final ExpressionAdapter expressionAdapter = new ExpressionAdapter();
        for (final Expression expression : expressions) {
            if (expression != null) {
                // Every expression is mapped to the same context instance, so field values added
                // below are seen by all of them. Expressions that convert to equal engine
                // expressions collapse into one entry. Null expressions are skipped.
                expressionsToEvaluate.put(expressionAdapter.getEngineExpression(expression), context);
            } else if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, "The expression or its type are null");
            }
        }
        // When no expression is left, the fields are not evaluated, the engine is not called and
        // an empty map is returned.
        if (!expressionsToEvaluate.isEmpty()) {
            for (final Entry<String, FormFieldValue> fieldValuesEntry : fieldValues.entrySet()) {
                final String fieldId = fieldValuesEntry.getKey();
                final Serializable[] fieldValue = (Serializable[]) evaluateFieldValueActionExpression(session, fieldId, fieldValues, locale, false);
                // The context map is shared with the caller and with every queued expression, so
                // these entries are written into the caller's map.
                context.put("field_" + fieldId, fieldValue[0]);
            }
            context.put("locale", locale);
            final ExpressionEvaluatorEngineClient engineClient = getEngineExpressionEvaluator(session);
            if (isCurrentValue) {
                result = engineClient.evaluateExpressionsOnActivityInstance(activityInstanceID, expressionsToEvaluate);
            } else {
                result = engineClient.evaluateExpressionsOnCompletedActivityInstance(activityInstanceID, expressionsToEvaluate);
            }
        }
        return result;
    }

    /**
     * Evaluate a list of expressions for a process instance
     * 
     * @param session
     * @param processInstanceId
     * @param expressions
     * @param isCurrentValue
     * @param fieldValues
     * @param locale
     * @param context
     * @return
     * @throws BPMEngineException
     * @throws InvalidSessionException
     * @throws FileTooBigException
     * @throws IOException
     * @throws BPMExpressionEvaluationException
     */
    @Override
    public Map<String, Serializable> evaluateInstanceExpressions(final APISession session, final long processInstanceId, final List<Expression> expressions,
            final Map<String, FormFieldValue> fieldValues, final Locale locale, final boolean isCurrentValue, final Map<String, Serializable> context)
            throws BPMEngineException, InvalidSessionException, FileTooBigException, IOException, BPMExpressionEvaluationException {
        Map<String, Serializable> result = new HashMap<String, Serializable>();
        final Map<org.telnevio.engine.expression.Expression, Map<String, Serializable>> expressionsToEvaluate = new HashMap<org.telnevio.engine.expression.Expression, Map<String, Serializable>>();
        final ExpressionAdapter expressionAdapter = new ExpressionAdapter();
        for (final Expression expression : expressions) {
            if (expression != null) {
                // Every expression shares this one context instance, and null expressions are
                // skipped.
                expressionsToEvaluate.put(expressionAdapter.getEngineExpression(expression), context);
            } else if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, "The expression or its type are null");
            }
        }
        // With no expression to evaluate, the fields are not evaluated and an empty map is
        // returned.
        if (!expressionsToEvaluate.isEmpty()) {
            for (final Entry<String, FormFieldValue> fieldValuesEntry : fieldValues.entrySet()) {
                final String fieldId = fieldValuesEntry.getKey();
                final Serializable[] fieldValue = (Serializable[]) evaluateFieldValueActionExpression(session, fieldId, fieldValues, locale, false);
                context.put("field_" + fieldId, fieldValue[0]);
            }
            context.put("locale", locale);
            // isCurrentValue is inverted before it is passed to the evaluator.
            result = getProcessInstanceExpressionEvaluator(session).evaluate(getProcessInstanceAccessor(session, processInstanceId), expressionsToEvaluate,
                    !isCurrentValue);
        }
        return result;
    }

    /**
     * Evaluate a list of expressions for a process definition
     * 
     * @param session
     * @param processDefinitionID
     * @param expressions
     * @param fieldValues
     * @param locale
     * @param context
     * @return
     * @throws BPMEngineException
     * @throws InvalidSessionException
     * @throws FileTooBigException
     * @throws IOException
     * @throws BPMExpressionEvaluationException
     */
    @Override
    public Map<String, Serializable> evaluateProcessExpressions(final APISession session, final long processDefinitionID, final List<Expression> expressions,
            final Map<String, FormFieldValue> fieldValues, final Locale locale, final Map<String, Serializable> context) throws BPMEngineException,
            InvalidSessionException, FileTooBigException, IOException, BPMExpressionEvaluationException {
        Map<String, Serializable> result = new HashMap<String, Serializable>();
        final Map<org.telnevio.engine.expression.Expression, Map<String, Serializable>> expressionsToEvaluate = new HashMap<org.telnevio.engine.expression.Expression, Map<String, Serializable>>();
        final ExpressionAdapter expressionAdapter = new ExpressionAdapter();
        for (final Expression expression : expressions) {
            if (expression != null) {
                // Every expression shares this one context instance, and null expressions are
                // skipped.
                expressionsToEvaluate.put(expressionAdapter.getEngineExpression(expression), context);
            } else if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, "The expression or its type are null");
            }
        }
        // With no expression to evaluate, the fields are not evaluated and an empty map is
        // returned.
        if (!expressionsToEvaluate.isEmpty()) {
            for (final Entry<String, FormFieldValue> fieldValuesEntry : fieldValues.entrySet()) {
                final String fieldId = fieldValuesEntry.getKey();
                final Serializable[] fieldValue = (Serializable[]) evaluateFieldValueActionExpression(session, fieldId, fieldValues, locale, false);
                context.put("field_" + fieldId, fieldValue[0]);
            }
            context.put("locale", locale);
            final ExpressionEvaluatorEngineClient engineClient = getEngineExpressionEvaluator(session);
            result = engineClient.evaluateExpressionsOnProcessDefinition(processDefinitionID, expressionsToEvaluate);
        }
        return result;
    }

}
