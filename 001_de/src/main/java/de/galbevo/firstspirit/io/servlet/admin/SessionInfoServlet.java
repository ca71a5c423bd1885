/*
 * Lists the server's sessions for admins and, on request, logs one of them out. doGet admits only
 * requests that pass isProjectAdmin and have a connection, then takes one of two paths. A POST
 * with use=KillSession resolves the id to a user name, checks permission and calls logout. Any
 * other request lists the sessions, optionally in the order given by the "order" parameter.
 */
package de.galbevo.firstspirit.io.servlet.admin;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.io.WebConnection;
import de.galbevo.firstspirit.io.servlet.admin.util.SessionDataInfo;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.server.sessionmanagement.Session;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet displaying current sessions.
 */
public class SessionInfoServlet extends AdminServlet {
	private static final long serialVersionUID = -9219625307737114292L;
	
	/*
	 * Action types.
	 */
	
    /**
     * Code for killing a session
     */
    private static final String KILL_SESSION = "KillSession";
    
    /*
     * Template names.
     */
    
    /**
     * Name of the main template.
     */
    protected static final String SESSION_INFO_TEMPLATE = "SessionInfoServlet";

    /**
     * Name of the session-timed-out template.
     */
    protected static final String SESSION_TIMEOUT_TEMPLATE = "SessionInfoServletTimeOut";
    
    /**
     * Name of the session-killed template.
     */
    protected static final String SESSION_KILLED_TEMPLATE = "SessionInfoServletKilled";
    
    /**
     * Error template.
     */
    protected static final String SESSION_KILLED_ERROR_TEMPLATE = "SessionInfoServletKilledError";
    
    /*
     * Template variables.
     */
    
    /**
     * Name of the session username template variable.
     */
    protected static final String USER_NAME_CONTEXT = "userName";
    
    /**
     * Name of the list template variable.
     */
    protected static final String SESSIONS_CONTEXT = "sessions";

    @Override
    public void doGet(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
        if (isProjectAdmin(req, res)) {
            WebConnection connection = getConnection(req);

            if (connection != null) {
                initHtmlResponse(res);

                ExtendedResourceBundle rb = getResourceBundle(req);
                PrintWriter out = res.getWriter();
                String action = getParameter(req, "use");
                Map<String, Object> context = new HashMap<String, Object>();

                // The action name is matched case-insensitively, so "killsession" also triggers a
                // logout, but only from a POST request.
                if (action != null && KILL_SESSION.equalsIgnoreCase(action) && isPostRequest(req)) {
                    String strSessionID = getParameter(req, "id");
                    String userName = null;

                    try {
                        // A missing or non-numeric id makes this throw NumberFormatException,
                        // which the RuntimeException handler below turns into the kill-error page.
                        Long sessionID = new Long(strSessionID);

                        // The id is looked up in the current session list to get the user name
                        // shown on the result page; the loop stops at the first match.
                        List<Session> sess = getManager(SessionManager.class).getSessions();
                        for (Object aSess : sess) {
                            Session tmpSess = (Session) aSess;

                            if (tmpSess.getID() == sessionID.longValue()) {
                                userName = tmpSess.getUser().getName();
                                break;
                            }
                        }

                        // A null name means no listed session carries this id, so the session is
                        // treated as already ended and the timeout page is shown instead of
                        // calling logout.
                        if (userName == null) {
                            render(out, SESSION_TIMEOUT_TEMPLATE, context, rb, req);
                            return;
                        } else {
                            // Only server admins and admins of the session's project may log out a session
                            Session session = getManager(SessionManager.class).getSession(sessionID);
                            // The session is fetched again by id; the project stays null if that
                            // lookup gives no session or the session is not bound to a project,
                            // leaving only the connection user's own isAdmin flag to grant the
                            // logout.
                            Project sessionProject = getProjectSession(session, connection);

                            if ((connection.getUser().isAdmin())
                                || (sessionProject != null && sessionProject.isAdmin(connection.getUser()))) {

                                getManager(SessionManager.class).logout(sessionID.longValue());

                                context.put(USER_NAME_CONTEXT, userName);
                                render(out, SESSION_KILLED_TEMPLATE, context, rb, req);
                            } else {
                                // Returning here skips the kill result page so that only the
                                // no-permission response is produced.
                                doShowNoPermission(req, res);
                                return;
                            }
                        }
                    } catch (RuntimeException e) {
                        // The template variable receives the user name, not the exception, so it
                        // is null when the failure happens before a matching session is found, for
                        // example when the id does not parse.
                        context.put("exception", userName);
                        render(out, SESSION_KILLED_ERROR_TEMPLATE, context, rb, req);
                    }
                } else {
                    try {
                        List<Session> sessions = getSessionList(req, getManager(SessionManager.class).getSessions());

                        String order = getParameter(req, "order");
                        if (order != null) {
                            // A non-numeric order value throws here; the handler below only logs
                            // it, so no page is rendered for that request.
                            int ord = Integer.parseInt(order);
                            context.put("sessions", SessionDataInfo.getSessionDataInfosSortedOrdered(sessions, connection, ord));
                        } else {
                            context.put("sessions", SessionDataInfo.getSessionDataInfosSorted(sessions, connection));
                        }

                        render(out, SESSION_INFO_TEMPLATE, context, rb, req);
                    } catch (Exception e) {
                        // Any failure while building the list is only logged, so the response may
                        // stay empty.
                        Logging.logError("Could not read sessions from Server", e, getClass());
                    }
                }
            }
        }
    }
    
    /**
     * Maps a session to its project through the given connection, and returns null for a null
     * session or one not bound to a project.
     */
    private Project getProjectSession(final Session session, final WebConnection toConnectionContext) {
        if (session != null && session.isBoundToProject()) {
            return toConnectionContext.getProjectById(session.getProjectId());
        }
        return null;
    }
}
