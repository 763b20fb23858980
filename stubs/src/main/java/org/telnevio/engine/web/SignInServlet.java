package org.telnevio.engine.web;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.telnevio.engine.api.Engine;
import org.telnevio.engine.session.APISession;

/**
 * Stand-in for the platform's sign-in: signs the user named by the "username" parameter in to the engine stand-in
 * (tenant 1, or the "tenant" parameter) and puts the engine session into the HTTP session, under the attribute that
 * the forms RPC servlet reads.
 */
public class SignInServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    public static final String API_SESSION_ATTRIBUTE = "apiSession";

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        final String userName = request.getParameter("username");
        if (userName == null || userName.isEmpty()) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "The username parameter is missing");
            return;
        }
        final String tenant = request.getParameter("tenant");
        final APISession session = Engine.login(userName, tenant == null ? 1L : Long.parseLong(tenant));
        request.getSession(true).setAttribute(API_SESSION_ATTRIBUTE, session);
        response.setContentType("text/plain");
        response.getWriter().println("Signed in as " + userName + " (tenant " + session.getTenantId() + ")");
    }

    @Override
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        doGet(request, response);
    }

}
