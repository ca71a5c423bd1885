/*
 * Ends a web login and redirects the browser. Mode "logoutConnection" logs out only the
 * connection; any other mode logs out the user and records "loginAs" or "logout" in the session
 * attribute logoutMode. An optional locale parameter is kept in the session. getRedirectUrl
 * chooses the target: for the root web app, a configured startpage.logout.url if the allowed
 * redirect hosts permit it, otherwise the root web app's URL.
 */
package de.galbevo.firstspirit.io.servlet.admin;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.ServletUtil;
import de.galbevo.firstspirit.io.servlet.FSServlet;
import de.galbevo.firstspirit.io.servlet.WebAuthentication;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.module.WebAppType;

import java.io.IOException;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet logout and login as
 */
public class LogoutServlet extends FSServlet {
	private static final long serialVersionUID = 893569191002958463L;

	public static final String PARAM_MODE = "mode";

	@Override
	protected void service(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		// The redirect target is worked out before any logout step runs.
		final String redirectUrl = getRedirectUrl(request);

		final String mode = request.getParameter(PARAM_MODE);
		if ("logoutConnection".equals(mode)) {
			// logout connection
			WebAuthentication.logoutConnection(request);
			Logging.logDebug("logout connection...", LogoutServlet.class);

		} else {
			// logout user / login as
			WebAuthentication.logout(request);
			// Any mode other than loginAs, including a missing mode, is recorded as logout.
			if ("loginAs".equals(mode)) {
				Logging.logDebug("login as...", LogoutServlet.class);
				request.getSession().setAttribute("logoutMode", "loginAs");
			} else {
				Logging.logDebug("logout...", LogoutServlet.class);
				request.getSession().setAttribute("logoutMode", "logout");
			}
		}

		// Whatever locale text was sent is stored without checks.
		if ((request.getParameter("locale") != null)) {
			// remember the supplied locale in the session
			request.getSession().setAttribute("locale", request.getParameter("locale"));
		}

		response.sendRedirect(redirectUrl);
	}

	private static String getRedirectUrl(final HttpServletRequest request) {
		// test if root application
		if (WebAuthentication.getWebAppType(request) == WebAppType.FS5ROOT) {
			final ManagerProvider managerProvider = WebAuthentication.getManagerProvider(request.getServletContext());
			final ServerManager serverManager = managerProvider.getManager(ServerManager.class);
			// Read startpage logout url
			final String logoutUrl = serverManager.getProperty("startpage.logout.url");
			// An unset (null) or empty property falls back to the root web-app URL.
			if (logoutUrl != null && !logoutUrl.isEmpty()) {
				// The configured URL is used only if ServletUtil.isRedirectAllowed accepts it
				// against these hosts; otherwise the root URL below is used.
				final Set<String> allowedHosts = serverManager.getAllowedRedirectHosts();
				// test if redirectUrl is allowed
				if (ServletUtil.isRedirectAllowed(request, logoutUrl, allowedHosts)) {
					return logoutUrl;
				}
			}
		}
		// Reached for non-root web apps, an unset or empty logout URL, or a disallowed redirect
		// target.
		return WebAuthentication.getWebAppUrl(request, WebAppType.FS5ROOT);
	}
}
