/*
 * Authenticates webmonitor requests through the inherited WebAuthentication flow. It marks their
 * sessions with the WEBMONITOR type and drops any existing HTTP session before asking the client
 * to authenticate again. A static helper reads the server's display version string from the
 * manager provider of the request's servlet context.
 */
package de.galbevo.firstspirit.io.servlet;

import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.sessionmanagement.Session;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class WebmonitorAuthentication extends WebAuthentication {
	public static final String USER_IS_PROJECT_ADMIN = "UserIsProjectAdmin";

	public static String getDisplayServerVersionString( final HttpServletRequest request ) {

		final ManagerProvider managerProvider = getManagerProvider( getSession( request ).getServletContext() );
		return managerProvider.getManager( ServerManager.class ).getDisplayServerVersionString();
	}

	@Override
	protected Session.Type getSessionType(final HttpServletRequest request) {
		return Session.Type.WEBMONITOR;
	}

	/**
	 * Invalidates an existing session before requesting authentication.
	 */
	@Override
	protected void requestAuthentication(final HttpServletRequest request,
										 final HttpServletResponse response)
			throws IOException, ServletException
	{
		// A null session means there is nothing to invalidate. Otherwise the old session and its
		// attributes are dropped before super.requestAuthentication runs.
		final HttpSession session = getSession(request, false);
		if ( session != null )
		{
			session.invalidate();
		}
		super.requestAuthentication( request, response );
	}
}
