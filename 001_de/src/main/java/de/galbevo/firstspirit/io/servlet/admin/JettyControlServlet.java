/*
 * Serves an admin page for controlling the server's internal servlet engine and its web contexts.
 * doGet first needs a server admin and a web connection, then reads the INTERNAL_SERVLET_ENGINE
 * property as a number; a value of zero or less, or one that cannot be read, renders the no-engine
 * template. Otherwise a POST with a "use" value restarts either the whole engine or one named
 * context, and any other request renders two context lists. The restart helpers render a result
 * template on success, and on a CMSException they log it and hand it to doShowException.
 */
package de.galbevo.firstspirit.io.servlet.admin;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.client.io.WebConnection;
import de.galbevo.firstspirit.common.CMSException;
import de.galbevo.firstspirit.manager.ServerManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JettyControlServlet extends AdminServlet {
	private static final long serialVersionUID = -2958986917912860441L;
	/**
	 * A Class object rather than a logger instance; it is passed to Logging.logError as the
	 * category.
	 */
	private static final Class<JettyControlServlet> LOGGER = JettyControlServlet.class;

	private static final String JETTY_CONTROL_SERVLET_TEMPLATE = "JettyControlServlet";
	private static final String RESTART_JETTY_RESULT_TEMPLATE = "JettyControlServletRestartJettyResult";
	private static final String RESTART_CONTEXT_RESULT_TEMPLATE = "JettyControlServletRestartContextResult";
	private static final String NO_JETTY_TEMPLATE = "JettyControlServletNoJetty";
	private static final String NAMES_CONTEXT = "names";
	private static final String NAMES_FAILED_CONTEXT = "namesFailed";
	private static final String NAME_CONTEXT = "name";

	@Override
	public void doGet(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
		if (isServerAdmin(req, res)) {
			final WebConnection connection = getConnection(req);
			if (connection != null) {
				res.setContentType("text/html; charset=UTF-8");
				setNoCacheHeader(res);

				final PrintWriter out = res.getWriter();

				// Starts at 0 so that a missing or non-numeric property, or a failing manager
				// call, ends in the no-engine branch; for example the value "abc" throws
				// NumberFormatException, which is logged, and jettyMode stays 0.
				int jettyMode = 0;
				try {
					jettyMode = Integer.parseInt(getManager(ServerManager.class).getProperty("INTERNAL_SERVLET_ENGINE"));
				} catch (final Exception e) {
					Logging.logError("Unable to read jetty mode", e, LOGGER);
				}

				if (jettyMode > 0) {
					final String use = getParameter(req, "use");

					// Restarts run only on POST; a GET with use=restartJetty shows the context
					// lists instead, and a POST with any other use value writes no body.
					if (use != null && isPostRequest(req)) {
						if ("restartJetty".equalsIgnoreCase(use)) {
							doRestartJetty(req, out);
						} else if ("restartContext".equalsIgnoreCase(use)) {
							doRestartContext(req, out);
						}
					} else {
						try {
							// The true and false flags select two different context lists, which
							// the template receives as names and namesFailed.
							final String[] names = getConnection(req).getServerConnection().getJettyContexts(true);
							final String[] namesFailed = getConnection(req).getServerConnection().getJettyContexts(false);
							final Map<String, Object> context = new HashMap<>();
							context.put(NAMES_CONTEXT, names);
							context.put(NAMES_FAILED_CONTEXT, namesFailed);
							render(out, JETTY_CONTROL_SERVLET_TEMPLATE, context, getResourceBundle(req), req);
						} catch (final CMSException e) {
							Logging.logError("Unable to get jetty contexts", e, LOGGER);
						}
					}
				} else {
					render(out, NO_JETTY_TEMPLATE, getResourceBundle(req), req);
				}
			}
		}
	}

	private void doRestartJetty(final HttpServletRequest req, final PrintWriter out) throws ServletException, IOException {
		try {
			getConnection(req).getServerConnection().restartJetty();
			final Map<String, Object> context = new HashMap<>();
			// The result template is rendered with an empty context map.
			render(out, RESTART_JETTY_RESULT_TEMPLATE, context, getResourceBundle(req), req);
			out.flush();
		} catch (final CMSException e) {
			Logging.logError("Unable to restart jetty", e, LOGGER);
			doShowException(req, out, e);
		}
	}

	private void doRestartContext(final HttpServletRequest req, final PrintWriter out) throws ServletException, IOException {
		// Read directly from the request and passed as given to the restart call, the log message
		// and the template.
		final String name = req.getParameter("name");
		try {
			getConnection(req).getServerConnection().restartJettyContext(name);
			final Map<String, Object> context = new HashMap<>();
			context.put(NAME_CONTEXT, name);
			render(out, RESTART_CONTEXT_RESULT_TEMPLATE, context, getResourceBundle(req), req);
			out.flush();
		} catch (final CMSException e) {
			Logging.logError("Unable to restart jetty context '" + name + "'", e, LOGGER);
			doShowException(req, out, e);
		}
	}
}
