/*
 * Lets server admins list, activate, view and edit the logging configurations held by
 * LoggingManager. doGet with type=edit loads one configuration's text into the page and the
 * session. Otherwise it shows the configuration list and the active name, first switching the
 * active configuration when the request is a POST with type=use. doPost saves edited text: it
 * backs up the configuration file, writes the content with normalised line endings, and renders
 * the editor with resultMessage set to true. POSTs that carry a type parameter, or that lack
 * loggingConf, are handled by doGet.
 */
package de.galbevo.firstspirit.io.servlet.admin;

import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.common.FileBackup;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.server.LoggingManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoggingConfigurationServlet extends AdminServlet {
	private static final long serialVersionUID = -6022689761598681665L;
	/**
	 * Stored as lastRequestedDataType whenever a configuration is opened for editing.
	 */
	private static final String LREQ_TYPE_ID = "loggingConf";

	protected static final String LOGGING_CONF_TEMPLATE = "LoggingConfigurationServlet";
	protected static final String LOGGING_CONF_LIST_CONTEXT = "loggingConfList";
	protected static final String LOGGING_CONF_ACTIVE_CONTEXT = "loggingConfActive";
	protected static final String LOGGING_CONF_NAME_CONTEXT = "confName";
	protected static final String LOGGING_CONF_CONTEXT = "loggingConfContent";
	protected static final String RESULT_MESSAGE_CONTEXT = "resultMessage";

	@Override
	public void doGet(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
		if (isServerAdmin(req, res)) {
			final ExtendedResourceBundle bundle = getResourceBundle(req);
			final Map<String, Object> context = new HashMap<>();

			initHtmlResponse(res);
			final PrintWriter out = res.getWriter();

			final String type = getParameter(req, "type");
			final String confName = getParameter(req, "confName");

			if ("edit".equals(type)) {
				// editing a specific configuration's content
				final String loggingConf = getManager(LoggingManager.class).readConfiguration(confName);

				// remember the last requested data in the session
				req.getSession().setAttribute("lastRequestedDataType", LREQ_TYPE_ID);
				// getSession() creates a session if none exists, and these two attributes
				// overwrite the values from any earlier edit request in the same session.
				req.getSession().setAttribute("lastRequestedDataValue", loggingConf);

				context.put(LOGGING_CONF_NAME_CONTEXT, confName);
				context.put(LOGGING_CONF_CONTEXT, loggingConf);
			} else {
				// overview: existing configurations possibly selectable
				if ("use".equals(type) && isPostRequest(req)) {
					// Activation needs a POST; a GET with type=use only shows the overview. It
					// runs before the list and active name are read, so the page reflects the
					// switch.
					getManager(LoggingManager.class).setConfiguration(confName);
				}

				final List<String> confList = getManager(LoggingManager.class).getConfigurations();
				final String activeConf = getManager(LoggingManager.class).getConfiguration();

				context.put(LOGGING_CONF_LIST_CONTEXT, confList);
				context.put(LOGGING_CONF_ACTIVE_CONTEXT, activeConf);
			}
			// Neither the edit view nor the overview shows a save message.
			context.put(RESULT_MESSAGE_CONTEXT, Boolean.FALSE);

			render(out, LOGGING_CONF_TEMPLATE, context, bundle, req);
			out.flush();
		}
	}

	@Override
	public void doPost(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
		final String loggingConf = getParameter(req, "loggingConf");

		if (loggingConf != null) {
			final String type = getParameter(req, "type");
			// So a POST carrying both loggingConf and type=use switches the active configuration
			// in doGet and saves nothing.
			if (type != null) {
				// requests with a type parameter are handled like GET requests
				doGet(req, res);
				return;
			}

			if (isServerAdmin(req, res)) {
				final ExtendedResourceBundle bundle = getResourceBundle(req);
				final Map<String, Object> context = new HashMap<>();

				initHtmlResponse(res);
				final PrintWriter out = res.getWriter();

				// Line endings are normalised by StringUtil.replaceEOLWithLF before the text is
				// written and echoed back.
				final String confContent = StringUtil.replaceEOLWithLF(getParameter(req, "loggingConf"));
				final String confName = getParameter(req, "confName");
				// The backup of the file resolved from confName is made before writeConfiguration,
				// so the previous content is copied before it is replaced.
				FileBackup.createBackupFile(getManager(LoggingManager.class).getConfigurationFile(confName).getPath());
				getManager(LoggingManager.class).writeConfiguration(confName, confContent);

				context.put(LOGGING_CONF_NAME_CONTEXT, confName);
				context.put(LOGGING_CONF_CONTEXT, confContent);
				context.put(RESULT_MESSAGE_CONTEXT, Boolean.TRUE);

				render(out, LOGGING_CONF_TEMPLATE, context, bundle, req);
				out.flush();
			}
		} else {
			doGet(req, res);
		}
	}

}
