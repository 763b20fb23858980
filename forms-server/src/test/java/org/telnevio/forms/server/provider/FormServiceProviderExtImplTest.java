/*
 * Tests a form service provider against a signed-in engine session: running a connector,
 * submitting a form's actions, and logging a form's fields. Each test fills the shared field map
 * and builds a context whose URL context names a process, an instance or a task. It then calls the
 * provider. The connector tests run one Groovy input named text and read its value back. A handler
 * on a named logger collects messages, so the tests can check failures and field dumps as text.
 * The submission test reads the resulting data back through the engine's ProcessAPI.
 */
package org.telnevio.forms.server.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;
import org.telnevio.engine.api.Engine;
import org.telnevio.engine.api.ProcessAPI;
import org.telnevio.engine.api.ProcessAPI.Scope;
import org.telnevio.engine.session.APISession;
import org.telnevio.forms.client.model.ActionType;
import org.telnevio.forms.client.model.Expression;
import org.telnevio.forms.client.model.FormAction;
import org.telnevio.forms.client.model.FormFieldValue;
import org.telnevio.forms.client.model.MultipleFormFieldValue;
import org.telnevio.forms.client.model.exception.FormAlreadySubmittedException;
import org.telnevio.forms.server.provider.impl.FormServiceProviderExtImpl;
import org.telnevio.forms.server.provider.util.FormLoggerExt;

public class FormServiceProviderExtImplTest {

    /**
     * Opened once per test instance; every context map carries it, and the tests also pass it to
     * Engine.getProcessAPI to read back what the provider did.
     */
    private final APISession session = Engine.login("walter", 1L);

    private final FormServiceProviderExt provider = new FormServiceProviderExtImpl();

    /**
     * Field values of the submitted form; every context from context() holds this same map, so a
     * put made later still shows in it. Insertion order is kept, so name comes before tags when
     * the map is walked.
     */
    private final Map<String, FormFieldValue> fields = new LinkedHashMap<String, FormFieldValue>();

    /**
     * Messages caught by captureLog, in the order the logger publishes them.
     */
    private final List<String> logLines = new ArrayList<String>();

    /**
     * The URL context holds a single entry, kind mapped to the id as text (for example process ->
     * "1"), which selects the process, instance or task the provider works on.
     */
    private Map<String, Object> context(final String kind, final Object id) {
        final Map<String, Object> context = new HashMap<String, Object>();
        context.put("apiSession", session);
        context.put("urlContext", Collections.singletonMap(kind, id.toString()));
        context.put("locale", Locale.ENGLISH);
        context.put("fieldValues", fields);
        context.put("transientDataContext", new HashMap<String, Serializable>());
        context.put("isCurrentValue", true);
        return context;
    }

    /**
     * Runs connector echo 1.0 with one read-only Groovy input named text and no output actions;
     * the tests expect the script's value under text, or a null map when the connector fails.
     */
    private Map<String, Serializable> executeConnector(final String script, final Map<String, Object> context) {
        return provider.executeConnector("echo", "1.0", Collections.singletonMap("text", new Expression("text", script, "TYPE_READ_ONLY_SCRIPT",
                "java.lang.String", "GROOVY")), new ArrayList<FormAction>(), true, context);
    }

    private void captureLog(final String loggerName) {
        // The handler stays on the logger after the test; getMessage gives the raw message, not a
        // formatted one.
        Logger.getLogger(loggerName).addHandler(new Handler() {

            @Override
            public void publish(final LogRecord record) {
                logLines.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    @Test
    public void executesAConnectorOnWhatTheUrlContextNames() throws Exception {
        captureLog(FormServiceProviderExtImpl.class.getName());
        fields.put("name", new FormFieldValue("Bob", "java.lang.String"));
        final ProcessAPI processAPI = Engine.getProcessAPI(session);
        // Started directly through the engine, so the instance and task cases below have an
        // existing instance and task to name.
        final long instanceId = processAPI.startProcess(1L, Collections.emptyList(), new HashMap<String, Serializable>());

        // Field values are expected to be bound as field_ plus the field name; requester is
        // process data, expected to be nobody when only the process is named.
        assertEquals("Bob/nobody", executeConnector("field_name + '/' + requester", context("process", 1L)).get("text"));
        // The instance id is a literal in the script, so this checks that the connector runs on an
        // existing instance, giving for example Bob/2 for instance 2.
        assertEquals("Bob/" + instanceId, executeConnector("field_name + '/' + " + instanceId, context("instance", instanceId)).get("text"));
        // The task comes from the started instance's getTaskId, and amount is expected to read 100
        // in its data.
        assertEquals("Bob/100", executeConnector("field_name + '/' + amount", context("task", processAPI.getProcessInstance(instanceId).getTaskId()))
                .get("text"));
        // A script that throws makes the provider return null instead of raising the error; the
        // failure is logged together with the submitted fields.
        assertNull(executeConnector("throw new IllegalStateException('down')", context("process", 1L)));
        assertTrue(logLines.get(logLines.size() - 1).startsWith("Error while executing the connector echo version 1.0 - submitted fields: name = Bob"));
    }

    @Test
    public void convertsTheValuesOfMultipleAndGroupFields() {
        // Each item holds its value as text plus a type; the expected total shows the values are
        // converted first: 12 + 7 = 19, then 19 + 75001 = 75020. The result must be a Long, since
        // assertEquals compares objects here and a Long never equals an Integer.
        fields.put("amounts", new MultipleFormFieldValue(Arrays.asList(new FormFieldValue("12", "java.lang.Long"), new FormFieldValue("7",
                "java.lang.Long"))));
        final FormFieldValue address = new FormFieldValue();
        // A group field has no value of its own; its children are reached by name, as
        // field_address.zip in the script.
        address.setChildFormFieldValues(Collections.singletonMap("zip", new FormFieldValue("75001", "java.lang.Integer")));
        fields.put("address", address);

        assertEquals(75020L, executeConnector("field_amounts.sum() + field_address.zip", context("process", 1L)).get("text"));
    }

    @Test
    public void submitsAProcessThenItsTaskOnce() throws Exception {
        fields.put("name", new FormFieldValue("Bob", "java.lang.String"));
        // One assignment that sets requester to the context entry field_name, the submitted name.
        final List<FormAction> actions = Collections.singletonList(new FormAction(ActionType.ASSIGNMENT, "requester", "java.lang.String", "=", null,
                new Expression("requesterValue", "field_name", "TYPE_INPUT", "java.lang.String", null)));

        // Submitting on the process starts an instance; the returned map holds its id under
        // instance and its task under task.
        final Map<String, Object> started = provider.executeActions(actions, context("process", 1L));
        final long instanceId = (Long) started.get("instance");
        // Changed before the task submission, so the two submissions write different values to
        // requester.
        fields.put("name", new FormFieldValue("Eve", "java.lang.String"));
        // Submitting on the task answers with the same task id.
        assertEquals(started.get("task"), provider.executeActions(actions, context("task", started.get("task"))).get("task"));

        final org.telnevio.engine.expression.Expression requester = new org.telnevio.engine.expression.Expression("requester", "requester",
                "TYPE_VARIABLE", "java.lang.String", null);
        final ProcessAPI processAPI = Engine.getProcessAPI(session);
        // At instantiation requester still holds Bob, the value set at start, even though the task
        // later wrote Eve.
        assertEquals("Bob", processAPI.evaluateExpressions(Scope.AT_PROCESS_INSTANTIATION, instanceId,
                Collections.singletonMap(requester, new HashMap<String, Serializable>())).get("requester"));
        // The completed instance holds Eve, the value the task submission wrote last.
        assertEquals("Eve", processAPI.evaluateExpressions(Scope.COMPLETED_PROCESS_INSTANCE, instanceId,
                Collections.singletonMap(requester, new HashMap<String, Serializable>())).get("requester"));
        // A second submission on the same task is refused with FormAlreadySubmittedException.
        assertThrows(FormAlreadySubmittedException.class, () -> provider.executeActions(actions, context("task", started.get("task"))));
    }

    @Test
    public void logsPlainAndMultipleFieldsOfTheContext() {
        captureLog("form.logger.test");
        fields.put("name", new FormFieldValue("Bob", "java.lang.String"));
        fields.put("tags", new MultipleFormFieldValue(Arrays.asList(new FormFieldValue("a", "java.lang.String"), new FormFieldValue("b",
                "java.lang.String"))));

        // Each plain field gives name = value, and each item of a multiple field gives its own
        // name = value; they are joined by ' ; ' after the message and ' - submitted fields: '.
        new FormLoggerExt("form.logger.test").log(Level.INFO, "Submitted", context("process", 1L));

        assertEquals("Submitted - submitted fields: name = Bob ; tags = a ; tags = b", logLines.get(0));
    }

}
