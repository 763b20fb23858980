/*
 * Runs the echo connector through the workflow API on a process definition, a process instance and
 * an activity. Its input text joins field_name and the process variable requester, and its output
 * assigns requester the upper-cased text. The result map holds both the input and the assigned
 * variable. On an instance, repeated calls with current values feed the stored requester back into
 * the text, which is why the expected strings grow from call to call.
 */
package org.telnevio.forms.server.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.telnevio.engine.api.Engine;
import org.telnevio.engine.api.ProcessAPI;
import org.telnevio.engine.session.APISession;
import org.telnevio.forms.client.model.ActionType;
import org.telnevio.forms.client.model.Expression;
import org.telnevio.forms.client.model.FormAction;
import org.telnevio.forms.client.model.FormFieldValue;

public class FormWorkflowAPIImplTest {

    private final APISession session = Engine.login("walter", 1L);

    private final IFormWorkflowExtAPI workflowAPI = (IFormWorkflowExtAPI) FormAPIFactory.getFormWorkflowAPI();

    private final Map<String, FormFieldValue> fields = Collections.singletonMap("name", new FormFieldValue("Bob", "java.lang.String"));

    /**
     * Example: with requester nobody this gives "Bob for nobody".
     */
    private final Map<String, Expression> inputs = Collections.singletonMap("text", new Expression("text", "field_name + ' for ' + requester",
            "TYPE_READ_ONLY_SCRIPT", "java.lang.String", "GROOVY"));

    /**
     * The output expression reads the connector input text, so requester becomes "BOB FOR NOBODY"
     * in that example.
     */
    private final List<FormAction> outputs = Collections.singletonList(new FormAction(ActionType.ASSIGNMENT, "requester", "java.lang.String", "=", null,
            new Expression("upper", "text.toUpperCase()", "TYPE_READ_ONLY_SCRIPT", "java.lang.String", "GROOVY")));

    /**
     * isCurrentValue chooses between current and initial variable values for the input.
     */
    private Map<String, Serializable> onInstance(final long instanceId, final boolean isCurrentValue) {
        return workflowAPI.executeProcessInstanceConnector(session, instanceId, "echo", "1.0", inputs, outputs, true, fields, isCurrentValue,
                Locale.ENGLISH, new HashMap<String, Serializable>());
    }

    @Test
    public void runsAConnectorOnAProcessAndOnAProcessInstance() throws Exception {
        final Map<String, Serializable> onProcess = workflowAPI.executeProcessDefinitionConnector(session, 1L, "echo", "1.0", inputs, outputs, true, fields,
                Locale.ENGLISH, new HashMap<String, Serializable>());
        // The result holds the input text and the assigned requester side by side.
        assertEquals("Bob for nobody", onProcess.get("text"));
        assertEquals("BOB FOR NOBODY", onProcess.get("requester"));

        final ProcessAPI processAPI = Engine.getProcessAPI(session);
        final long instanceId = processAPI.startProcess(1L, Collections.emptyList(), new HashMap<String, Serializable>());
        // The first call on the instance stores "BOB FOR NOBODY" as requester.
        assertEquals("BOB FOR NOBODY", onInstance(instanceId, true).get("requester"));
        // The stored value now feeds the input, and this call stores "BOB FOR BOB FOR NOBODY".
        assertEquals("Bob for BOB FOR NOBODY", onInstance(instanceId, true).get("text"));
        assertEquals("Bob for nobody", onInstance(instanceId, false).get("text"));
        processAPI.executeTask(processAPI.getProcessInstance(instanceId).getTaskId(), Collections.emptyList(), new HashMap<String, Serializable>());
        assertEquals("Bob for BOB FOR BOB FOR NOBODY", onInstance(instanceId, true).get("text"));
        assertEquals("Bob for BOB FOR BOB FOR NOBODY", onInstance(instanceId, true).get("text"));
    }

    @Test
    public void runsAConnectorOnATaskAndOnTheCompletedTask() throws Exception {
        final ProcessAPI processAPI = Engine.getProcessAPI(session);
        final long taskId = processAPI.getProcessInstance(processAPI.startProcess(1L, Collections.emptyList(), new HashMap<String, Serializable>()))
                .getTaskId();

        // On the open task with current values, requester becomes "BOB FOR NOBODY".
        assertEquals("BOB FOR NOBODY", workflowAPI.executeActivityInstanceConnector(session, taskId, "echo", "1.0", inputs, outputs, true, fields, true,
                Locale.ENGLISH, new HashMap<String, Serializable>()).get("requester"));
        processAPI.executeTask(taskId, Collections.emptyList(), new HashMap<String, Serializable>());
        // On the completed task with false, requester reads "BOB FOR NOBODY" as it stood at
        // completion, not the initial nobody.
        assertEquals("Bob for BOB FOR NOBODY", workflowAPI.executeActivityInstanceConnector(session, taskId, "echo", "1.0", inputs, outputs, true,
                fields, false, Locale.ENGLISH, new HashMap<String, Serializable>()).get("text"));
    }

    @Test
    public void logsOrThrowsTheFailureOfAConnector() {
        // The input script throws, so the connector fails before any output is assigned.
        final Map<String, Expression> failingInputs = Collections.singletonMap("text", new Expression("text", "throw new IllegalStateException('down')",
                "TYPE_READ_ONLY_SCRIPT", "java.lang.String", "GROOVY"));

        // With the throw flag false, the failure yields null instead of an exception.
        assertNull(workflowAPI.executeProcessDefinitionConnector(session, 1L, "echo", "1.0", failingInputs, outputs, false, fields, Locale.ENGLISH,
                new HashMap<String, Serializable>()));
        // With the flag true, the script's IllegalStateException reaches the caller.
        assertThrows(IllegalStateException.class, () -> workflowAPI.executeProcessDefinitionConnector(session, 1L, "echo", "1.0", failingInputs,
                outputs, true, fields, Locale.ENGLISH, new HashMap<String, Serializable>()));
    }

}
