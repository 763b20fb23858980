/*
 * Runs the forms RPC servlet in an embedded Jetty server next to a sign-in servlet, and sends it
 * raw GWT-RPC POST requests over HTTP. A client with a cookie manager signs in once before the
 * tests, so its session cookie goes with every later call. A fresh client without cookies covers
 * the signed-out case. Each test reads the serialized response as text: a result begins with //OK
 * and a thrown exception with //EX, and the rest is searched for expected strings.
 */
package org.telnevio.forms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.telnevio.engine.api.Engine;
import org.telnevio.engine.api.ProcessAPI;
import org.telnevio.engine.web.SignInServlet;
import org.telnevio.forms.client.model.FormFieldValue;
import org.telnevio.forms.client.model.ReducedFormWidget;

public class FormsServletExtTest {

    private static Server server;

    /**
     * The cookie manager keeps the session cookie set by /login, which is what makes later calls
     * count as signed in.
     */
    private static final HttpClient signedIn = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system choose a free port; uri reads the bound port back from the
        // server.
        server = new Server(0);
        // SESSIONS turns on HTTP sessions, which the sign-in needs to last across requests.
        final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(FormsServletExt.class, "/forms/formsService");
        context.addServlet(SignInServlet.class, "/login");
        server.setHandler(context);
        server.start();
        // The sign-in response is not checked, so a failed sign-in shows up only as failing calls
        // later.
        signedIn.send(HttpRequest.newBuilder(uri("/login?username=walter")).build(), HttpResponse.BodyHandlers.ofString());
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static URI uri(final String path) {
        return URI.create("http://localhost:" + server.getURI().getPort() + path);
    }

    private static String call(final HttpClient client, final String method, final Object... arguments) throws Exception {
        // The request carries the GWT-RPC content type and a permutation header, and its body is
        // the serialized call that RpcRequest.of builds from the method name and arguments.
        return client.send(HttpRequest.newBuilder(uri("/forms/formsService")).header("Content-Type", "text/x-gwt-rpc; charset=utf-8")
                .header("X-GWT-Permutation", "permutation").POST(HttpRequest.BodyPublishers.ofString(RpcRequest.of(method, arguments))).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    private static Map<String, Object> urlContext(final String kind, final Object id) {
        final Map<String, Object> urlContext = new HashMap<String, Object>();
        // The id is sent as text; the provider reads it back with Long.parseLong on its toString.
        urlContext.put(kind, id.toString());
        urlContext.put("locale", "en");
        return urlContext;
    }

    private static Map<String, FormFieldValue> field(final String id, final String value) {
        // The field is typed java.lang.String, so convertValueType leaves it as text. It is copied
        // into a HashMap so the argument is a mutable map.
        return new HashMap<String, FormFieldValue>(Collections.singletonMap(id, new FormFieldValue(value, "java.lang.String")));
    }

    @Test
    public void givesTheValueAfterEventOfAWidget() throws Exception {
        final String response = call(signedIn, "getFormFieldUpdatedValue", "request_entry", urlContext("process", 1), new ReducedFormWidget("greeting"),
                field("name", "Bob"));

        // The response is the assertion message, so a failure shows what the server returned.
        assertTrue(response, response.startsWith("//OK") && response.contains("\"HELLO BOB!\""));
    }

    @Test
    public void givesTheAvailableValuesAfterEventOfAListAndATable() throws Exception {
        final String cities = call(signedIn, "getFormFieldUpdatedAvailableValues", "request_entry", urlContext("process", 1), new ReducedFormWidget(
                "city"), field("country", "FR"));
        final String prices = call(signedIn, "getFormFieldUpdatedTableAvailableValues", "request_entry", urlContext("process", 1),
                new ReducedFormWidget("prices"), field("country", "DE"));

        assertTrue(cities, cities.startsWith("//OK") && cities.contains("\"Paris\",\"Lyon\""));
        assertTrue(prices, prices.startsWith("//OK") && prices.contains("\"express\"") && prices.contains("\"DE\""));
    }

    @Test
    public void givesTheRedirectionURLOfAForm() throws Exception {
        final String response = call(signedIn, "getFormRedirectionURL", "request_entry", urlContext("process", 1));

        assertTrue(response, response.startsWith("//OK") && response.contains("\"/forms/done?requester\\u003Dnobody\""));
    }

    @Test
    public void executesTheRedirectionActionsOfATaskOnce() throws Exception {
        final ProcessAPI processAPI = Engine.getProcessAPI(Engine.login("walter", 1L));
        // A new instance of process 1 is started through the engine to get a task that no earlier
        // run has submitted.
        final long taskId = processAPI.getProcessInstance(processAPI.startProcess(1L, Collections.emptyList(), new HashMap<String, Serializable>()))
                .getTaskId();

        final String submitted = call(signedIn, "executeRedirectionActions", "request_entry", urlContext("task", taskId), field("name", "Eve"));
        // The second, identical submission of the same task must fail with
        // FormAlreadySubmittedException.
        final String submittedAgain = call(signedIn, "executeRedirectionActions", "request_entry", urlContext("task", taskId), field("name", "Eve"));

        assertTrue(submitted, submitted.startsWith("//OK"));
        assertTrue(submittedAgain, submittedAgain.startsWith("//EX") && submittedAgain.contains("FormAlreadySubmittedException"));
    }

    @Test
    public void refusesACallWithoutASignedInSession() throws Exception {
        // A new client has no cookies, so the call carries no session.
        final String response = call(HttpClient.newHttpClient(), "getFormRedirectionURL", "request_entry", urlContext("process", 1));

        assertEquals("//EX", response.substring(0, 4));
        assertTrue(response, response.contains("SessionTimeoutException"));
    }

}
