package de.galbevo.firstspirit.io.servlet.admin;

import de.galbevo.common.LogLevel;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.admin.ProjectStorage;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.io.WebConnection;
import de.galbevo.firstspirit.common.CMSException;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.logging.LogInfo;
import de.galbevo.firstspirit.server.LoggingManager;
import de.galbevo.firstspirit.server.logging.LevelLogFilter;
import de.galbevo.firstspirit.server.logging.LogEntry;
import de.galbevo.firstspirit.server.logging.MdcLogFilter;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet sends the project log to the admin front end.<br><br>
 *
 * You can navigate between different log times, stop, start, or pause a log
 * and about searching for a specific text in a log.<br>
 * The arguments which are needed to display the related frontend page are
 * the same like in TailLogServlet.<br>
 * The template of this servlet is TailProjectLogServlet.<br><br>
 */
public class TailProjectLogServlet extends TailLogServlet {

	private static final long serialVersionUID = -2666820015304718081L;

	private static final String LREQ_TYPE_ID = "projectLog";
	protected static final String TAIL_PROJECT_LOG_TEMPLATE = "TailProjectLogServlet";
	protected static final String TAIL_PROJECT_LOG_LAST_LINES_TEMPLATE = "TailProjectLogServletLastLines";

	/**
	 * Retrieves the specified log lines and renders them to the output stream.
	 * The arguments for requesting a log are:
	 * <ul><li>project: the name of the project</li>
	 * <li>level: the log level (LOG, DEBUG, INFO, etc.)</li>
	 * <li>lines: the number of lines for requesting live or history log</li>
	 * <li>begin: starting log time for requesting history log</li>
	 * <li>end: last log time for requesting history log</li>
	 * <li>order: switch for log order</li>
	 * <li>live/history/search: request modus for log</li>
	 * <li>centered: (boolean) - if the selected line should be centered</li>
	 * <li>centeredLogEntryId: (number) - the position of the centered line</li>
	 * <li>entry: (number) - relevant prior to the current time</li>
	 * <li>xImage: coordinate of clicked point at activity image</li>
	 * <li>yImage: coordinate of clicked point at activity image</li>
	 * <li>to: first log time for requesting selected log period</li>
	 * </ul>
	 * <code>from</code> and <code>to</code> should not be subtracted as both parameters
	 * may be user-defined, which would lead into a corrupt value (select a new time period)
	 */
	@Override
	public void doGet(final HttpServletRequest req, final HttpServletResponse res)
		throws ServletException, IOException {
		/* user type may be project admin or server admin */
		if (!isProjectAdmin(req, res)) {
			return;
		}

		/* get the connection by user */
		final WebConnection connection = getConnection(req);
		if (connection == null) {
			return;
		}
		final ExtendedResourceBundle bundle = getResourceBundle(req);
		final LogRequest logRequest = new LogRequest();

		initHtmlResponse(res);
		final PrintWriter out = res.getWriter();

		/* project id */
		final String pid = getParameter(req, "pid");
		final String select = getParameter(req, "select");
		long projectId;
		final ProjectStorage projectStorage = connection.getService(AdminService.class).getProjectStorage();
		boolean projectSelected = false;
		Project project = null;
		
		if (req.getSession().getAttribute("lastLogProjectSelected") != null) {
			projectSelected = (boolean) req.getSession().getAttribute("lastLogProjectSelected");
			// The cast unboxes, so a session holding lastLogProjectSelected without
			// lastLogProjectId throws a NullPointerException here.
			projectId = (long) req.getSession().getAttribute("lastLogProjectId");
			project = projectStorage.getProject(projectId);
		}

		/* if no project id or project not selected <select> is set, display the project chooser */
		if ((pid == null && !projectSelected) || select != null) {
			doShowProjectList(req, out, projectStorage, bundle);
		} 
		/* otherwise, display the html for the log data associated with a specific project */
		else {
			/* display the log of a project (new project or actual project) */
			project = checkForProjectSelection(req, projectStorage, project, pid, out, bundle);
			/* project = null (project was new => with update the status line the html is rendered) 
			 * or server admin task, but a project was updated */
			if (project == null) {
				return;
			}

			/* no project admin rights */
			if (!project.isAdmin(connection.getUser())) {
				doShowNoPermission(req, res);
				return;
			}

			/* get the log level */
			final LogLevel logLevel = getLogLevel(req);
			/* get the number of log lines to display */
			final int logLines = getLogLines(req);
			/* initialize the logging listener for some type of requests */
			initLoggingListener(req);
			/* save the type of requested data */
			req.getSession().setAttribute("lastRequestedDataType", LREQ_TYPE_ID);

			final String lastLinesForAjax = getParameter(req, "ajaxSync");
			if (lastLinesForAjax != null) {
				// The ajax path depends on an earlier full request having stored lastLogSyncDate
				// and lastLogSyncLevel; without them the cast and getTime() throw a
				// NullPointerException.
				final long begin = ((Date) req.getSession().getAttribute("lastLogSyncDate")).getTime();
				final LogLevel lastLogLevel = (LogLevel) req.getSession().getAttribute("lastLogSyncLevel");
				doGetAjax(logRequest, req, res, begin, lastLogLevel, project);
			} else {
				logRequest.setGeneralCallingTypes(req);
				final String from = getParameter(req, "from");
				final long begin;
				// An empty string or -1 both mean "no start time" and fall back to the current
				// time; any other non-numeric value throws NumberFormatException.
				if (from != null && !"".equals(from) && !"-1".equals(from)) {
					begin = Long.parseLong(from);
				} else {
					begin = System.currentTimeMillis();
				}
				doGetAll(logRequest, req, res, begin, logLevel, logLines, project);
			}
		}
	}

	/**
	 * Sends the specified log lines to the OutputStream.
	 * The log lines can be sent as a whole or separately (parameter: lastEntry).
	 *
	 * @param req servlet request
	 * @param res servlet response
	 * @param from the begin of the time period
	 * @param logLevel the log level (DEBUG, ERROR, ...)
	 * @param logLines the number of backlog lines
	 * @param project project information which is used to display the information in the header frame
	 * @throws ServletException
	 * @throws IOException
	 */
	private void doGetAll(final LogRequest logRequest, final HttpServletRequest req, final HttpServletResponse res, final long from,
		final LogLevel logLevel, final int logLines, final Project project) throws ServletException, IOException {
		// The project name is normalized once here and is used only as the selectedProject header
		// value.
		final StringBuilder selectedProject = new StringBuilder();
		selectedProject.append(StringUtil.normalize(project.getName()));
		final ExtendedResourceBundle bundle = getResourceBundle(req);
		final Map<String, Object> context = new HashMap<>();

		initHtmlResponse(res);
		final Date now = new Date(System.currentTimeMillis());
		final PrintWriter out = res.getWriter();
		Date youngest = new Date(from);
		Date oldest = new Date(from);
		Date oldestTemp = oldest;
		List<LogEntry> logList = new ArrayList<>();
		// Entries must pass both the level filter and the pID diagnostic-context match, so only
		// this project's lines at or above the chosen level are shown.
		final Filter<LogInfo> filter = Filter.Util.and(new LevelLogFilter(logLevel), new MdcLogFilter("pID", String.valueOf(project
			.getId())));

		try {
			// youngest and oldest both start at from; they become the newer and older ends of the
			// window that is searched.
			if (logRequest.typeHistory || logRequest.typeLive) {
				/* set to = from - one day */
				oldest = new Date(youngest.getTime() - (24 * 60 * 60 * 1000));
				/* get 'to' parameter eventually passed and throws it away */
				final String sTo = getParameter(req, "to");
				// With a to value, the window runs from just after to (to + 1, so the boundary
				// entry is not repeated) up to now, and a negative count is passed to search.
				if (sTo != null && !"".equals(sTo)) {
					final long to = Long.parseLong(sTo);
					/*  now, the from is to */
					oldest = new Date(to + 1);
					/* get current date for new log request */
					youngest = new Date(System.currentTimeMillis());
					logList = getManager(LoggingManager.class).search(youngest, oldest, -1L * logLines, filter);
				} else if (logRequest.typeCenter) {
					// Centered mode asks for half the lines on each side of youngest; with 51
					// lines that is 25 and 25, because integer division drops the odd line.
					logList = getManager(LoggingManager.class).excerpt(youngest, logLines / 2, logLines / 2, filter);
				} else {
					/* search from "from" to from minus one week for the last "logLines" lines */
					logList = getManager(LoggingManager.class).search(youngest, new Date(youngest.getTime() - (1000l * 60l * 60l * 24l * 7l)), logLines,
						filter);
				}
			} else {
				logList = getLogListSearchAndDetail(logRequest, req, from, filter, logLines, youngest, oldest);
			}
			/* fill buffer in first loop */
			final StringBuilder buffer = new StringBuilder();
			if (logRequest.typeCenter) {
				// The returned position of the centered line goes to the template so it can scroll
				// to that line.
				final int pos = logRequest.fillCenteredLogOutputLists(logList, buffer, logRequest.typeSearch, true, youngest.getTime(), null);
				context.put("centerLogLinePos", pos);
			} else {
				logRequest.fillLogOutputLists(logList, buffer, logRequest.typeSearch, true);
			}

			/* save buffer */
			oldestTemp = oldest;
			req.getSession().setAttribute("lastRequestedDataValue", buffer);

			if (!logList.isEmpty()) {
				// The list is newest first: index 0 sets youngest and the last element sets
				// oldest.
				oldest = new Date(logList.get(logList.size() - 1).getTime());
				youngest = new Date(logList.get(0).getTime());
			} else {
				// 7*24*60*60*1000 = 604800000 fits in an int, so this int product does not
				// overflow.
				oldest = new Date(youngest.getTime() - (7 * 24 * 60 * 60 * 1000)); // week
				final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
				context.put(
					"noEntriesMessage",
					bundle.getString("fs.webmon.TailServerLogServlet.NoEntriesInTimeRange", dateFormat.format(oldest), dateFormat
						.format(youngest)));
			}

		} catch (CMSException e) {
			Logging.logError("Failed to access log files", e, TailProjectLogServlet.class);
			// A failure still renders the page; the error text appears only when no entries were
			// loaded before the exception.
			if (logList.isEmpty()) {
				context.put("noEntriesMessage", bundle.getString("fs.webmon.AdminServlet.Error") + ": " + e.getMessage());
			}
		}

		/* save the project id for requested project */
		req.getSession().setAttribute("lastRequestedLogProjectId", project.getId());
		/* save begin */
		req.getSession().setAttribute("lastRequestedLogBegin", youngest);
		/* save end */
		req.getSession().setAttribute("lastRequestedLogEnd", oldest);
		/* save log level */
		req.getSession().setAttribute("lastRequestedLogLevel", logLevel);

		logRequest.putLogOutputListsInContext(context);

		context.put("lastEntry", oldest);
		context.put("logLevel", logLevel);
		context.put("logDate", youngest);
		context.put("logEndDate", oldestTemp);
		context.put("logDateLong", youngest.getTime());
		context.put("logEntries", logList);

		// Detail requests render only the fragment template and leave the sync state in the
		// session unchanged.
		if (logRequest.typeDetail) {
			context.put("isFirstLineColored", false);
			render(out, TAIL_PROJECT_LOG_LAST_LINES_TEMPLATE, context, bundle, req);
		} else {
			req.getSession().setAttribute("lastLogLineColored", Boolean.FALSE);
			/* the last log level which was seen */
			req.getSession().setAttribute("lastLogSyncLevel", logLevel);
			/* the last log date for sync with new log entries incl. used time */
			req.getSession().setAttribute("lastLogSyncDate", now);
			/* save the number of log lines which the user chose */
			req.getSession().setAttribute("lastLogLinesCount", logLines);

			context.put("logLines", logLines);
			context.put("selectedProject", selectedProject.toString());

			context.put("isFirstLineColored", false);
			render(out, TAIL_PROJECT_LOG_TEMPLATE, context, bundle, req);
		}
		out.flush();
	}

	/**
	 * Get all new log entries since the argument-time.<br>
	 * Only new entries of the project which are younger than the argument-time and pass the
	 * filter of <code>logLevel</code> are put into the output lists of the context.<br>
	 * The template-data necessary to build the tail-page is attached to the context,
	 * and the TailProjectLogServletLastLines template is rendered.
	 *
	 * @param req servlet request
	 * @param res servlet response
	 * @param from the begin of the time period
	 * @param logLevel the log level (DEBUG, ERROR, ...)
	 * @param project project information which is used to display the information in the header frame
	 * @throws ServletException
	 * @throws IOException
	 */
	private void doGetAjax(final LogRequest logRequest, final HttpServletRequest req, final HttpServletResponse res, final long from,
		final LogLevel logLevel, final Project project) throws ServletException,
		IOException {
		/* save the date for syncing during next request */
		final Date lastEntry = new Date(System.currentTimeMillis());
		// The sync time is stored before entries are read, so entries logged during this call come
		// back on the next sync and are not lost.
		req.getSession().setAttribute("lastLogSyncDate", lastEntry);
		/* get the given number of log lines to display from the session */
		final int logLines = (int) req.getSession().getAttribute("lastLogLinesCount");
		/* log listener manager */
		final TailLogListenerManager manager = ((TailLogListenerManager) req.getSession().getAttribute("tailLogListenerManager"));
		// Without a listener manager in the session, nothing is written to the response.
		if (manager != null) {
			/* only log infos which belongs to a defined project and which match the log level or higher */
			final Filter<LogInfo> filter = Filter.Util.and(new LevelLogFilter(logLevel), new MdcLogFilter("pID", String
				.valueOf(project.getId())));
			final List<LogInfo> infos = manager.getFiltered(from, filter);

			/* fill buffer in first loop */
			final StringBuilder buffer = getLastRequestDataValue(req, LREQ_TYPE_ID, StringBuilder.class, new StringBuilder());
			logRequest.fillLogListenerOutputLists(infos, logLines, buffer);
			/* render the html page fragment containing the new log entries */
			req.getSession().setAttribute("lastRequestedDataValue", buffer);
			final ExtendedResourceBundle bundle = getResourceBundle(req);
			final Map<String, Object> context = new HashMap<>();
			initHtmlResponse(res);
			final PrintWriter out = res.getWriter();

			logRequest.putLogOutputListsInContext(context);
			context.put("lastEntry", lastEntry.getTime());
			context.put("logLevel", logLevel);
			context.put("logDate", new Date(from));
			// The size of the new short messages decides whether the first line is colored.
			setFirstlineColoredState(logRequest.logMessageShort.size(), req, context);
			render(out, TAIL_PROJECT_LOG_LAST_LINES_TEMPLATE, context, bundle, req);
		}
	}
}
