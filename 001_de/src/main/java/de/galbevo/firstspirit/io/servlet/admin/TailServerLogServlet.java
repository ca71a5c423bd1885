package de.galbevo.firstspirit.io.servlet.admin;

import de.galbevo.common.LogLevel;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.io.WebConnection;
import de.galbevo.firstspirit.logging.LogInfo;
import de.galbevo.firstspirit.server.LoggingManager;
import de.galbevo.firstspirit.server.logging.LevelLogFilter;
import de.galbevo.firstspirit.server.logging.LogEntry;
import de.galbevo.firstspirit.server.logging.LogEntryId;
import de.galbevo.firstspirit.server.logging.LogFilter;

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
 * This servlet sends the server log to the admin front end.<br><br>
 *
 * You can navigate between different log times, stop, start, or pause a log
 * and about searching for a specific text in a log.<br>
 * The arguments which are needed to display the related frontend page are
 * the same like in TailLogServlet.<br>
 * The template of this servlet is TailServerLogServlet.<br><br>
 */
public class TailServerLogServlet extends TailLogServlet {

	private static final long serialVersionUID = -4795572406472083052L;

	private static final String LREQ_TYPE_ID = "serverLog";
	protected static final String TAIL_SERVER_LOG_TEMPLATE = "TailServerLogServlet";
	protected static final String TAIL_SERVER_LOG_LASTLINES_TEMPLATE = "TailServerLogServletLastLines";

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
		/* get the connection by user */
		final WebConnection connection = getConnection(req);
		// The connection is checked first, so isServerAdmin runs only when one exists.
		if (connection == null || !isServerAdmin(req, res)) {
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
		final LogRequest logRequest = new LogRequest();
		if (lastLinesForAjax != null) {
			// lastLogSyncDate and lastLogSyncLevel must have been stored by an earlier doGetAll;
			// otherwise this throws a NullPointerException.
			final long begin = ((Date) req.getSession().getAttribute("lastLogSyncDate")).getTime();
			final LogLevel lastLogLevel = (LogLevel) req.getSession().getAttribute("lastLogSyncLevel");
			doGetTail(logRequest, req, res, begin, lastLogLevel);
		} else {
			logRequest.setGeneralCallingTypes(req);
			final String from = getParameter(req, "from");
			final String xImage = getParameter(req, "xImage");
			final long begin;
			/* for finding the click in the activity graph */
			if (xImage != null) {
				/* xImage was clicked */
				final int x = Integer.parseInt(xImage); /* range 0 to 600 */
				// Both image time bounds must already be in the session as Long values, or
				// unboxing throws.
				final long statEnd = (Long) req.getSession().getAttribute("lastImageTimeStop");
				final long statBegin = (Long) req.getSession().getAttribute("lastImageTimeStart");
				// x is mapped linearly onto the stored image time span: with x = 600 begin is
				// statEnd, with x = 0 it is statBegin, and with x = 300 it is the midpoint.
				final double ratio = 1 - (x / 600.);
				begin = Math.round(statEnd - ((statEnd - statBegin) * ratio));
			} else if (from != null && !"".equals(from) && !"-1".equals(from)) {
				// An empty string or -1 means "now"; other non-numeric input throws
				// NumberFormatException.
				begin = Long.parseLong(from);
			} else {
				begin = System.currentTimeMillis();
			}
			doGetAll(logRequest, req, res, begin, logLevel, logLines);
		}
	}

	/**
	 * Sends the specified number of log lines to the OutputStream.
	 * The log lines are sent as a whole or separately (parameter: lastEntry).
	 *
	 * @param req servlet request
	 * @param res servlet response
	 * @param from request the log data beginning from this date
	 * @param logLevel the log level (DEBUG, ERROR, ...)
	 * @param logLines the number of backlog lines
	 * @throws ServletException
	 * @throws IOException
	 */
	private void doGetAll(final LogRequest logRequest, final HttpServletRequest req, final HttpServletResponse res, final long from,
			final LogLevel logLevel, final int logLines) throws ServletException, IOException {
		
		final ExtendedResourceBundle bundle = getResourceBundle(req);
		final Map<String, Object> context = new HashMap<>();
		initHtmlResponse(res);
		final PrintWriter out = res.getWriter();

		final Date now = new Date(System.currentTimeMillis());
		Date youngest = new Date(from);
		Date oldest = new Date(from);
		Date oldestTemp = oldest;
		List<LogEntry> logList = new ArrayList<>();
		/* only log infos which match the log level (or higher) */
		final LogFilter filter = new LevelLogFilter(logLevel);
		try {
			LogEntryId logEntryId = null;
			if (req.getParameter("logEntryId") != null) {
				// A logEntryId parameter lets centered and image requests anchor on an exact entry
				// instead of on a time.
				logEntryId = LogEntryId.valueOf(req.getParameter("logEntryId"));
			} 
			
			if (logRequest.typeHistory || logRequest.typeLive) {
				/* set to = from - one day */
				oldest = new Date(youngest.getTime() - (24 * 60 * 60 * 1000));
				/* get 'to' parameter eventually passed and throws it away */
				final String sTo = getParameter(req, "to");
				if (sTo != null && !"".equals(sTo)) {
					final long to = Long.parseLong(sTo);
					/*  now, the from is to */
					oldest = new Date(to + 1);
					/* get current date for new log request */
					youngest = new Date(System.currentTimeMillis());
					logList = getManager(LoggingManager.class).search(youngest, oldest, (-1) * logLines, filter);
				} else if (!logRequest.typeCenter && !logRequest.typeImage) {
					logList = getManager(LoggingManager.class).search(youngest, new Date(youngest.getTime() - (1000l * 60l * 60l * 24l * 7l)), logLines,
							filter); /* 1 week */
				} else if (logEntryId != null) {
					// Selecting by entry id is more exact than excerpting by time when several
					// entries share a timestamp.
					logList = getManager(LoggingManager.class).select(logEntryId, logLines / 2, logLines / 2, filter);
				} else {
					logList = getManager(LoggingManager.class).excerpt(youngest, logLines / 2, logLines / 2, filter);
				}
			} else {
				logList = getLogListSearchAndDetail(logRequest, req, from, filter, logLines, youngest, oldest);
			}

			final StringBuilder buffer = new StringBuilder();
			// Image clicks are shown centered just like explicit center requests, with the entry
			// id passed to mark the line.
			if (logRequest.typeCenter || logRequest.typeImage) {
				final int pos = logRequest.fillCenteredLogOutputLists(logList, buffer, logRequest.typeSearch, true, youngest.getTime(), logEntryId);
				context.put("centerLogLinePos", pos);
			} else {
				logRequest.fillLogOutputLists(logList, buffer, logRequest.typeSearch, true);
			}

			/* save buffer */
			oldestTemp = oldest;
			req.getSession().setAttribute("lastRequestedDataValue", buffer);

			if (!logList.isEmpty()) {
				// The list is newest first, so the first and last elements give the actual time
				// span.
				oldest = new Date(logList.get(logList.size() - 1).getTime());
				youngest = new Date(logList.get(0).getTime());
			} else {
				/* week */
				oldest = new Date(youngest.getTime() - (7 * 24 * 60 * 60 * 1000));
				final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
				context.put(
					"noEntriesMessage",
					bundle.getString("fs.webmon.TailServerLogServlet.NoEntriesInTimeRange", dateFormat.format(oldest), dateFormat
						.format(youngest)));
			}
			/* save begin */
			req.getSession().setAttribute("lastRequestedLogBegin", youngest);
			/* save end */
			req.getSession().setAttribute("lastRequestedLogEnd", oldest);
			/* save log level */
			req.getSession().setAttribute("lastRequestedLogLevel", logLevel);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		logRequest.putLogOutputListsInContext(context);
		context.put("lastEntry", oldest);
		context.put("logEndDate", oldestTemp);
		context.put("logLevel", logLevel);
		context.put("logDate", youngest);
		context.put("logDateLong", youngest.getTime());

		if (logRequest.typeDetail) {
			context.put("isFirstLineColored", false);
			render(out, TAIL_SERVER_LOG_LASTLINES_TEMPLATE, context, bundle, req);

		} else {
			req.getSession().setAttribute("lastLogLineColored", Boolean.FALSE);
			/* the last log level which was seen */
			req.getSession().setAttribute("lastLogSyncLevel", logLevel);
			/* the last log date for sync with new log entries incl. used time */
			req.getSession().setAttribute("lastLogSyncDate", now);
			/* save the number of log lines which the user chose */
			req.getSession().setAttribute("lastLogLinesCount", logLines);

			context.put("logEntries", logList);
			context.put("logLines", logLines);

			context.put("isFirstLineColored", false);
			render(out, TAIL_SERVER_LOG_TEMPLATE, context, bundle, req);
		}
		out.flush();
	}

	/**
	 * Get all new log entries since the argument-time.<br>
	 * Only new entries which are younger than the argument-time and pass the
	 * filter of <code>logLevel</code> are returned through the context-list
	 * <code>logEntries</code>.<br>
	 * The template-data necessary to build the tail-page is attached to the context,
	 * and the TailServerLogServletLastLines template is rendered.
	 *
	 * @param req servlet request
	 * @param res servlet response
	 * @param from the begin of the time period
	 * @param logLevel the log level (DEBUG, ERROR, ...)
	 * @throws ServletException
	 * @throws IOException
	 */
	private void doGetTail(final LogRequest logRequest, final HttpServletRequest req, final HttpServletResponse res, final long from,
		final LogLevel logLevel) throws ServletException,
		IOException {
		/* save the date for syncing during next request */
		final Date lastEntry = new Date(System.currentTimeMillis());
		req.getSession().setAttribute("lastLogSyncDate", lastEntry);
		/* get the given number of log lines to display from the session */
		final int logLines = (int) req.getSession().getAttribute("lastLogLinesCount");
		/* only log infos which match the log level (or higher) */
		final TailLogListenerManager manager = ((TailLogListenerManager) req.getSession().getAttribute("tailLogListenerManager"));
		// With no listener manager, the request ends without writing a response body.
		if (manager != null) {
			final List<LogInfo> infos = manager.getFiltered(from, new LevelLogFilter(logLevel));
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
			context.put("logEntries", infos);
			context.put("lastEntry", lastEntry.getTime());
			context.put("logLevel", logLevel);
			context.put("logDate", new Date(from));
			setFirstlineColoredState(logRequest.logMessageShort.size(), req, context);
			render(out, TAIL_SERVER_LOG_LASTLINES_TEMPLATE, context, bundle, req);
		}
	}
}
