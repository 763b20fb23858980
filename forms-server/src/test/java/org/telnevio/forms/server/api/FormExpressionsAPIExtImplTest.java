/*
 * Exercises FormExpressionsAPIImpl against the engine. It builds the Groovy context from field
 * values, including a group, a multiple value and uploaded documents kept under the tenant's
 * temporary folder. It evaluates one expression on a process, an instance and a task, with current
 * and with initial variable values. It also evaluates a list of expressions that contains null.
 * Each field is exposed as field_ plus its key, and the expression combines the process variable
 * requester with field_name.
 */
package org.telnevio.forms.server.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.telnevio.engine.api.Engine;
import org.telnevio.engine.api.ProcessAPI;
import org.telnevio.engine.api.ProcessAPI.Scope;
import org.telnevio.engine.bpm.document.DocumentValue;
import org.telnevio.engine.operation.Operation;
import org.telnevio.engine.session.APISession;
import org.telnevio.forms.client.model.Expression;
import org.telnevio.forms.client.model.FormFieldValue;
import org.telnevio.forms.client.model.MultipleFormFieldValue;
import org.telnevio.forms.server.api.impl.FormExpressionsAPIImpl;
import org.telnevio.forms.server.api.impl.util.TenantFolder;
import org.telnevio.forms.server.builder.IFormBuilderExt;

public class FormExpressionsAPIExtImplTest {

    @Rule
    public TemporaryFolder tenantsFolder = new TemporaryFolder();

    /**
     * Tenant 3, which is why uploads are written under 3/tmp.
     */
    private final APISession session = Engine.login("walter", 3L);

    private final FormExpressionsAPIImpl api = FormAPIFactory.getFormExpressionsAPI();

    private final Map<String, FormFieldValue> fields = new HashMap<String, FormFieldValue>();

    /**
     * Reads the process variable requester and the name field, for example "ann/Bob".
     */
    private final Expression requesterAndName = new Expression("requesterAndName", "requester + '/' + field_name", "TYPE_READ_ONLY_SCRIPT",
            "java.lang.String", "GROOVY");

    @Before
    public void setUp() {
        // Points TenantFolder at the temporary root before each test, so uploaded files land under
        // the root's 3/tmp folder.
        System.setProperty(TenantFolder.TENANTS_FOLDER, tenantsFolder.getRoot().getPath());
        fields.put("name", new FormFieldValue("Bob", "java.lang.String"));
    }

    /**
     * Writes the content into the tenant's tmp folder and returns a document field whose value is
     * the file name and whose type is File; documentName may be null.
     */
    private FormFieldValue upload(final String fileName, final String content, final String documentName) throws Exception {
        final File file = new File(tenantsFolder.getRoot(), "3/tmp/" + fileName);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes());
        final FormFieldValue document = new FormFieldValue(fileName, File.class.getName());
        document.setDocument(true);
        document.setDocumentName(documentName);
        return document;
    }

    @Test
    public void generatesTheGroovyContextOfTheFieldsAndDeletesTheUploadedFiles() throws Exception {
        final Map<String, FormFieldValue> address = new LinkedHashMap<String, FormFieldValue>();
        address.put("street", new FormFieldValue("Main street", "java.lang.String"));
        address.put("proof", upload("proof.tmp", "proof", "proof.pdf"));
        // A group field has no value of its own, only the child values.
        final FormFieldValue group = new FormFieldValue();
        group.setChildFormFieldValues(address);
        fields.put("address", group);
        // A document without a document name: its context value is a generated key beginning
        // "scans_0-", and its attachment keeps the file name scan.tmp.
        fields.put("scans", new MultipleFormFieldValue(Arrays.asList(upload("scan.tmp", "scan", null))));
        final MultipleFormFieldValue letters = new MultipleFormFieldValue(Arrays.asList(upload("a.tmp", "A", "letter"), upload("b.tmp", "B", "letter")));
        // Both the list and each letter are marked as a new list of documents.
        letters.setModifier(IFormBuilderExt.NEW_LIST_OF_DOCUMENT);
        for (final FormFieldValue letter : letters.getMultipleFieldValues()) {
            letter.setModifier(IFormBuilderExt.NEW_LIST_OF_DOCUMENT);
        }
        fields.put("letters", letters);

        // The last argument is true here, and the check at the end finds 3/tmp empty after the
        // call.
        final Map<String, Serializable> context = api.generateGroovyContext(session, fields, Locale.FRENCH, new HashMap<String, Serializable>(), true);

        assertEquals("Bob", context.get("field_name"));
        assertEquals(Locale.FRENCH, context.get("locale"));
        final Map<?, ?> attachments = (Map<?, ?>) context.get("attachments");
        final Map<?, ?> addressValue = (Map<?, ?>) context.get("field_address");
        assertEquals("Main street", addressValue.get("street"));
        // A document inside a group appears by its document name, with the uploaded bytes as
        // attachment content.
        assertEquals("proof.pdf", addressValue.get("proof"));
        assertArrayEquals("proof".getBytes(), ((DocumentValue) attachments.get("proof.pdf")).getContent());
        final String scanKey = (String) ((List<?>) context.get("field_scans")).get(0);
        assertTrue(scanKey.startsWith("scans_0-"));
        assertEquals("scan.tmp", ((DocumentValue) attachments.get(scanKey)).getFileName());
        final List<?> letterDocuments = (List<?>) context.get("field_letters");
        assertEquals(2, letterDocuments.size());
        // Only proof.pdf and the scan key: the two letters come back in field_letters and not as
        // attachments.
        assertEquals(2, attachments.size());
        assertEquals(0, new File(tenantsFolder.getRoot(), "3/tmp").list().length);
    }

    @Test
    public void evaluatesAnExpressionWithTheFieldsOnAProcessAnInstanceAndATask() throws Exception {
        final ProcessAPI processAPI = Engine.getProcessAPI(session);
        // Starts process 1 with requester set to ann, which becomes the instance's initial value.
        final long instanceId = processAPI.startProcess(1L, assignRequester("ann"), new HashMap<String, Serializable>());
        final long taskId = processAPI.getProcessInstance(instanceId).getTaskId();
        // Runs a connector whose output sets requester to carl, so the current value differs from
        // the initial one.
        processAPI.executeConnector(Scope.PROCESS_INSTANCE, instanceId, "setter", "1.0", new HashMap<>(), new HashMap<>(), assignRequester("carl"),
                new HashMap<String, Serializable>());

        // On the process definition there is no instance, and requester evaluates to nobody.
        assertEquals("nobody/Bob", api.evaluateProcessExpression(session, 1L, requesterAndName, fields, Locale.ENGLISH));
        // true takes the current value carl, false the initial value ann.
        assertEquals("carl/Bob", api.evaluateInstanceExpression(session, instanceId, requesterAndName, fields, Locale.ENGLISH, true));
        assertEquals("ann/Bob", api.evaluateInstanceExpression(session, instanceId, requesterAndName, fields, Locale.ENGLISH, false));
        assertEquals("carl/Bob", api.evaluateActivityExpression(session, taskId, requesterAndName, fields, Locale.ENGLISH, true));
        // Completes the task with requester set to dora.
        processAPI.executeTask(taskId, assignRequester("dora"), new HashMap<String, Serializable>());
        // After completion, false on the task gives dora, the value at completion, not the
        // instance's initial ann.
        assertEquals("dora/Bob", api.evaluateActivityExpression(session, taskId, requesterAndName, fields, Locale.ENGLISH, false));
        assertEquals("dora/Bob", api.evaluateInstanceExpression(session, instanceId, requesterAndName, fields, Locale.ENGLISH, true));
    }

    private List<Operation> assignRequester(final String requester) {
        return Collections.singletonList(new Operation("requester", Operation.ASSIGNMENT, new org.telnevio.engine.expression.Expression("requester",
                requester, "TYPE_CONSTANT", "java.lang.String", null)));
    }

    @Test
    public void evaluatesAListOfExpressionsAndCallsNoEngineForNone() throws Exception {
        // A variable expression that evaluates to "100" on process 1.
        final Expression amount = new Expression("amount", "amount", "TYPE_VARIABLE", "java.lang.String", null);
        final Map<String, Serializable> context = new HashMap<String, Serializable>();

        // The null in the middle is skipped; results are keyed by expression name, giving two
        // entries.
        final Map<String, Serializable> values = api.evaluateProcessExpressions(session, 1L, Arrays.asList(requesterAndName, null, amount), fields,
                Locale.ENGLISH, context);

        assertEquals("nobody/Bob", values.get("requesterAndName"));
        assertEquals("100", values.get("amount"));
        assertEquals(2, values.size());
        // The caller's context map is filled with the field values as well.
        assertEquals("Bob", context.get("field_name"));
        // With only a null expression, an empty map comes back even with a null session.
        assertTrue(api.evaluateProcessExpressions(null, 1L, Collections.<Expression> singletonList(null), fields, Locale.ENGLISH, context).isEmpty());
    }

}
