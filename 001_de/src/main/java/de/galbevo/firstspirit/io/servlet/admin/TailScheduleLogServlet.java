/*
 * Serves an admin page for the log lines of scheduled runs, grouped by project. doGet checks
 * project-admin rights and a web connection, then copies the request parameters into a
 * ScheduleLogRequest. From there it chooses one of five paths: a file download, an AJAX poll for
 * new live lines, the list of runs per project, the project list or live view, or the history of
 * one run. Session attributes named "lastLog..." carry the selected run, sync date, level and line
 * count between requests. doShowLive or doShowHistory must run before an AJAX poll can read them.
 * Each page is rendered from a named template and a context map.
 */
package de.galbevo.firstspirit.io.servlet.admin;

import de.galbevo.common.LogLevel;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.admin.ProjectStorage;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryControl;
import de.galbevo.firstspirit.access.schedule.ScheduleStorage;
import de.galbevo.firstspirit.access.schedule.TaskResult;
import de.galbevo.firstspirit.admin.ScheduleStorageImpl;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.io.WebConnection;
import de.galbevo.firstspirit.common.CMSException;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.io.servlet.FSServlet;
import de.galbevo.firstspirit.io.servlet.WebAuthentication;
import de.galbevo.firstspirit.io.servlet.admin.util.LogfileProviderDTO;
import de.galbevo.firstspirit.io.servlet.admin.util.ScheduleEntryControlInfo;
import de.galbevo.firstspirit.logging.LogInfo;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.UserManager;
import de.galbevo.firstspirit.server.LoggingManager;
import de.galbevo.firstspirit.server.logging.LevelLogFilter;
import de.galbevo.firstspirit.server.logging.LogEntry;
import de.galbevo.firstspirit.server.logging.LogEntryId;
import de.galbevo.firstspirit.server.logging.LogFilter;
import de.galbevo.firstspirit.server.logging.MdcLogFilter;
import de.galbevo.firstspirit.server.scheduler.ScheduleManager;
import de.galbevo.firstspirit.store.access.ProjectComparator;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * <p>
 * This servlet shows loglines of schedules.
 * </p>
 */
public class TailScheduleLogServlet extends TailLogServlet {

	private static final long serialVersionUID = -2824105542150481512L;

	/**
	 * Stored in the session as "lastRequestedDataType" by setMailSessionData. doGetAjax also uses
	 * it as the key when it fetches the previously collected log text.
	 */
	private static final String LREQ_TYPE_ID = "scheduleLog";

	/**
	 * Template for the per-project list of runs, filled by doShowScheduleList.
	 */
	protected static final String TAIL_SCHEDULES_TEMPLATE = "TailScheduleLogServletProjectSchedules";

	/**
	 * Template shared by the history view and the live view. The live view sets LIVE_CONTEXT and
	 * "selectedProject". The history view sets SELECTED_SCHEDULE_ENTRY_CONTEXT instead.
	 */
	protected static final String TAIL_SCHEDULE_LOG_TEMPLATE = "TailScheduleLogServlet";

	/**
	 * Template for the fragment of new lines that doGetAjax returns on each poll.
	 */
	protected static final String TAIL_SCHEDULE_LOG_LASTLINES_TEMPLATE = "TailScheduleLogServletLastLines";

	// maps log file name to size (as human readable string)
	protected static final String LOG_FILE_SIZES_CONTEXT = "fileSizes";

	/**
	 * Value is the name-sorted project list. The lists under SCHEDULES_CONTEXT,
	 * PROJECT_YOUNGEST_CONTEXT and PROJECT_OLDEST_CONTEXT have one element per project, in the
	 * same order.
	 */
	protected static final String PROJECTS_CONTEXT = "projects";

	protected static final String SCHEDULES_CONTEXT = "scheduleEntries";

	/**
	 * Per-project start time of the first run returned, or null when a project has no runs in the
	 * range.
	 */
	protected static final String PROJECT_YOUNGEST_CONTEXT = "youngestDates";

	/**
	 * Per-project start time of the last run returned, or null when a project has no runs in the
	 * range.
	 */
	protected static final String PROJECT_OLDEST_CONTEXT = "oldestDates";

	/**
	 * Holds youngestDate from doShowScheduleList: the later of the range start and the newest
	 * first-entry start time across all projects.
	 */
	protected static final String YOUNGEST_CONTEXT = "fromDate";

	/**
	 * Holds oldestDate from doShowScheduleList: the earlier of the range end and the oldest
	 * last-entry start time across all projects.
	 */
	protected static final String OLDEST_CONTEXT = "toDate";

	protected static final String MAX_COUNT_CONTEXT = "maxCount";

	protected static final String LIVE_CONTEXT = "live";

	protected static final String HISTORY_PAGE_CONTEXT = "historypage";

	// title of the selected schedule entry
	protected static final String SELECTED_SCHEDULE_ENTRY_CONTEXT = "selectedScheduleEntry";

	protected static final String SID_CONTEXT = "sid";

	protected static final String PID_CONTEXT = "pid";

	protected static final String SSTART_CONTEXT = "sstart";

	protected static final String SFINISH_CONTEXT = "sfinish";

	protected static final String TNAME_CONTEXT = "tname";

	/**
	 * Default number of runs fetched per project; the "maxCount" parameter overrides it.
	 */
	private static final int MAX_SHOWN_COUNT_PER_PROJECT = 100;

	// 6 months
	private static final long DEFAULT_TIME_RANGE = 6 * 31 * 24 * 60 * 60 * 1000L;

	/**
	 * Renders the log entries selected per parameter {@link ScheduleLogRequest#_sstart} and {@link ScheduleLogRequest#_sfinish}.
	 *
	 * @param req request for logging information, if a _live parameter is set the logging will be shown for the current time span
	 * @param res response
	 */
	@Override
	public void doGet(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {

		// Permission Check
		if (isProjectAdmin(req, res)) {
			// Without a connection nothing is written to the response, so the client gets an empty
			// answer.
			final WebConnection connection = WebAuthentication.getConnection(req);
			if (connection != null) {
				final ScheduleLogRequest logRequest = new ScheduleLogRequest();
				logRequest.saveRequestParameter(req);

				// doDownloadScheduleLog repeats the permission check and validates its own
				// parameters ("project", "schedule", "control", "task"). It does not use the
				// parsed request.
				if ("true".equals(logRequest._download)) {
					// download only
					doDownloadScheduleLog(req, res);
				} else {
					final ProjectStorage projectStorage = connection.getService(AdminService.class).getProjectStorage();

					// Live-view poll. The start time and level come from session values set by
					// doShowLive or setAjaxLogSessionData; "lastLogSyncDate" must be present
					// before this cast.
					if ("true".equals(logRequest._ajaxSync)) {
						// get AJAX Message
						// get last sync parameter
						final long begin = ((Date)req.getSession().getAttribute("lastLogSyncDate")).getTime();
						final LogLevel lastLogLevel = (LogLevel)req.getSession().getAttribute("lastLogSyncLevel");
						// If no project was chosen earlier, the poll ends with no output.
						if (req.getSession().getAttribute("lastLogProjectSelected") != null) {
							final long projectId = (Long)req.getSession().getAttribute("lastLogProjectId");
							final Project project = projectStorage.getProject(projectId);
							// A project that can no longer be found ends the poll silently.
							if (project == null) {
								return;
							}
							doGetAjax(logRequest, req, res, begin, lastLogLevel, project);
						}
					} else {
						final ExtendedResourceBundle bundle = getResourceBundle(req);
						initHtmlResponse(res);
						final PrintWriter out = res.getWriter();

						// "extern=true" clears the live and selection flags, so a direct call
						// falls through to the schedule list unless pid or live is given.
						if (logRequest._directCall) {
							setSessionAttribute(req.getSession(), "lastLogLiveView", false);
							setSessionAttribute(req.getSession(), "lastLogScheduleSelected", false);
						}

						// Puts the run named by the request parameters into the session before
						// setSelectedScheduleData reads it. If the run cannot be resolved, nothing
						// is stored.
						if ("true".equals(logRequest._forceselection)) {
							final ScheduleEntryControl scheduleEntryControl = getScheduleEntryControl(logRequest, req);
							if (scheduleEntryControl != null) {
								logRequest.setScheduleEntrySessionData(req, scheduleEntryControl);
							}
						}

						// When a run was selected in an earlier request, this replaces pid, sid,
						// sstart, sfinish and tname with the session values, overriding the
						// request parameters.
						logRequest.setSelectedScheduleData(req);

						boolean scheduleSelected = false;
						if (req.getSession().getAttribute("lastLogScheduleSelected") != null) {
							scheduleSelected = (Boolean)req.getSession().getAttribute("lastLogScheduleSelected");
						}

						// The list is shown in two cases. The first is no pid, not live and no
						// earlier selection. The second is a "select" parameter outside live mode.
						if (((logRequest._pid == null) && (logRequest._live == null) && (!scheduleSelected)) || ((logRequest._select != null) && (logRequest._live == null))) {
							doShowScheduleList(logRequest, req, connection, projectStorage, out, bundle);
						} else if (logRequest._live != null) {
							boolean projectSelected = false;
							Project project = null;
							// The project selection comes from the session. This branch does not
							// set these two attributes.
							if (req.getSession().getAttribute("lastLogProjectSelected") != null) {
								projectSelected = (Boolean)req.getSession().getAttribute("lastLogProjectSelected");
								final long projectId = (Long)req.getSession().getAttribute("lastLogProjectId");
								project = projectStorage.getProject(projectId);
							}

							// The project list appears when no project is known yet or a new
							// selection is requested.
							if (((logRequest._pid == null) && (!projectSelected)) || (logRequest._select != null)) {
								doShowProjectList(req, out, projectStorage, bundle);
							} else {
								// A null result from the inherited check ends the request. That
								// check receives the writer, so it may already have written a
								// response.
								project = checkForProjectSelection(req, projectStorage, project, logRequest._pid, out, bundle);
								if (project == null) {
									return;
								}
								doShowLive(logRequest, req, out, bundle, project);

							}
						} else {
							// Remaining case: a run is known from the parameters or the session,
							// so its history is shown.
							doShowHistory(logRequest, req, out, bundle);
						}
					}
				}
			}
		}
	}

	/**
	 * Sends the schedule log file as a download
	 *
	 * @param req request with the parameters project, schedule, control and the optional task
	 * @param res the response the log file is written to
	 */
	public void doDownloadScheduleLog(final HttpServletRequest req, final HttpServletResponse res) throws IOException, ServletException {

		// Permission Check
		if (isProjectAdmin(req, res)) {
			final WebConnection connection = getConnection(req);
			final String project = req.getParameter("project");
			final String schedule = req.getParameter("schedule");
			final String control = req.getParameter("control");
			final String task = req.getParameter("task");

			// All three of project, schedule and control must be present; "task" is optional.
			if (project != null && schedule != null && control != null) {

				long pid;
				try {
					pid = Long.parseLong(project);
				} catch (final NumberFormatException e) {
					res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Illegal query");
					return;
				}
				// An unknown project and a project the connection may not see both give the same
				// 403.
				final Project projectInstance = connection.getProjectById(pid);
				if (projectInstance == null) {
					res.sendError(HttpServletResponse.SC_FORBIDDEN, "Project not found or no permissions to access");
					return;
				}
				boolean scheduleInProject = false;
				// The schedule id has to belong to the given project's schedule entries. The
				// comparison is on the decimal string, so "012" does not match id 12.
				for (final ScheduleEntry entry : connection.getService(AdminService.class).getScheduleStorage().getScheduleEntries(projectInstance)) {
					if (String.valueOf(entry.getId()).equals(schedule)) {
						scheduleInProject = true;
						break;
					}
				}
				// The answer here uses the same 403 text as for a missing project, so the response
				// does not tell the two cases apart.
				if (!scheduleInProject) {
					res.sendError(HttpServletResponse.SC_FORBIDDEN, "Project not found or no permissions to access");
					return;
				}

				// Example: schedule=12, control=345, task=2 gives
				// "/log/schedule/fs-schedule.12.345.2.log". Without a task it gives
				// "/log/schedule/fs-schedule.12.345.log".
				final String logFilePath = "/log/schedule/fs-schedule." + schedule + '.' + control + (task != null ? '.' + task : "") + ".log";

				// the parameters must not leave the schedule log directory
				if (logFilePath.indexOf('/', "/log/schedule/".length()) >= 0 || logFilePath.indexOf('\\') >= 0) {
					res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Illegal query");
					return;
				}

				// get server directory
				final ServerManager serverManager = getManager(ServerManager.class);
				// The directory handle is opened per call and closed in the finally block, even
				// when sendError or copyStream exits early.
				final FileSystem<?> serverDirectory = serverManager.getRestrictedServerDirectory();
				try {
					final FileHandle handle = serverDirectory.obtain(logFilePath);
					if (handle.isFile()) {
						// The file size is cast to int for the Content-Length header.
						res.setContentLength((int)handle.getSize());
						res.setContentType("application/x-download");
						res.setHeader("Content-Disposition", "attachment; filename=" + handle.getName());
						// Streams the file body straight into the response after the headers are
						// set.
						FileUtilities.copyStream(handle.load(), res.getOutputStream());
					} else {
						res.sendError(HttpServletResponse.SC_NOT_FOUND, "File not found");
					}
				} finally {
					IoUtil.safeClose(serverDirectory);
				}
			} else {
				res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Illegal query");
			}
		}
	}

	/**
	 * Renders the log excerpt of one run, or of one task in it, with the title, date bounds and
	 * paging values the template needs. If the run cannot be resolved, nothing is rendered.
	 */
	private void doShowHistory(final ScheduleLogRequest logRequest, final HttpServletRequest req, final PrintWriter out, final ExtendedResourceBundle bundle) throws IOException {
		final ScheduleEntryControl scheduleEntryControl = getScheduleEntryControl(logRequest, req);
		if (scheduleEntryControl != null) {

			// Builds an HTML title of the form "project > schedule [start date]". The names pass
			// through StringUtil.normalize first.
			final StringBuilder selectedScheduleTitle = new StringBuilder();
			final Project scheduleProject = scheduleEntryControl.getScheduleEntry().getProject();
			if (scheduleProject != null) {
				selectedScheduleTitle.append(StringUtil.normalize(scheduleProject.getName()));
			}
			selectedScheduleTitle.append(" <span class='colorGreyLight'>&gt;</span> ");
			selectedScheduleTitle.append(StringUtil.normalize(scheduleEntryControl.getScheduleEntry().getName()));
			selectedScheduleTitle.append(" <span class='colorGreyLight'>[");
			if (scheduleEntryControl.getStartTime() != null) {
				selectedScheduleTitle.append(SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM).format(scheduleEntryControl.getStartTime()));
			} else {
				selectedScheduleTitle.append("unknown");
			}
			selectedScheduleTitle.append("]</span> ");

			final LogLevel logLevel = getLogLevel(req);
			final int logLines = getLogLines(req);

			// The upper time bound defaults to now. A "from" value moves it to one millisecond
			// after the given timestamp, so from=1000 becomes 1001.
			Date youngestLogDate = new Date(System.currentTimeMillis());
			if ((logRequest._from != null) && !"".equals(logRequest._from)) {
				youngestLogDate = new Date(Long.parseLong(logRequest._from) + 1);
			}

			// Without a "to" value the lower bound stays null and is passed on as such.
			Date oldestLogDate = null;
			if ((logRequest._to != null) && !"".equals(logRequest._to)) {
				oldestLogDate = new Date(Long.parseLong(logRequest._to));
			}

			// A "logEntryId" parameter switches to centered mode around that entry. Otherwise a
			// plain excerpt between the two dates is read.
			LogEntryId logEntryId = null;
			if (req.getParameter("logEntryId") != null) {
				logEntryId = LogEntryId.valueOf(req.getParameter("logEntryId"));
			}

			List<LogEntry> logEntries = new ArrayList<>();
			final LogFilter filter = new LevelLogFilter(logLevel);

			// The provider covers the whole run. When a task name matches, it is replaced by one
			// built with that task's index in the run's task results.
			LogfileProviderDTO logfileProvider = new LogfileProviderDTO(getManager(ScheduleManager.class), scheduleEntryControl);
			if (logRequest._tname != null) {
				final List<TaskResult> list = scheduleEntryControl.getState().getTaskResults();
				TaskResult scheduleTaskResult = null;
				for (int i = 0; i < list.size(); i++) {
					final TaskResult taskResult = list.get(i);
					if (taskResult.getTask().getName().equals(logRequest._tname)) {
						scheduleTaskResult = taskResult;
						logfileProvider = new LogfileProviderDTO(getManager(ScheduleManager.class), scheduleEntryControl, i);
						break;
					}
				}
				// If no task result has the requested name, logEntries stays empty and the title
				// gets no task part.
				if (scheduleTaskResult != null) {
					selectedScheduleTitle.append(" <span class='colorGreyLight'>&gt;</span> ");
					selectedScheduleTitle.append(StringUtil.normalize(logRequest._tname));

					selectedScheduleTitle.append(" <span class='colorGreyLight'>[");
					if (scheduleTaskResult.getStartTime() != null) {
						selectedScheduleTitle.append(SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM).format(scheduleTaskResult.getStartTime()));
					} else {
						selectedScheduleTitle.append("unknown");
					}
					selectedScheduleTitle.append("]</span> ");
					if (logEntryId != null) {
						try {
							// Asks for logLines/2 entries before and after the centered entry; 50
							// gives 25 and 25, and 51 also gives 25 and 25. On CMSException the
							// error is logged and the list stays empty.
							logEntries = getManager(LoggingManager.class).select(logfileProvider, logEntryId, logLines / 2, logLines / 2, filter);
						} catch (final CMSException e) {
							Logging.logError("error occured during get loglines for schedule", e, TailScheduleLogServlet.class);
						}
					}
					else if (logRequest._directionReverse) {
						// A negative count asks the logging manager to read in the reverse
						// direction.
						logEntries = getManager(LoggingManager.class).excerpt(logfileProvider, youngestLogDate, oldestLogDate, (-1 * logLines), filter);
					} else {
						logEntries = getManager(LoggingManager.class).excerpt(logfileProvider, youngestLogDate, oldestLogDate, logLines, filter);
					}
				}
			} else {
				if (logEntryId != null) {
					try {
						// Same centered selection as in the task branch, but over the whole run.
						logEntries = getManager(LoggingManager.class).select(logfileProvider, logEntryId, logLines / 2, logLines / 2, filter);
					} catch (final CMSException e) {
						Logging.logError("error occured during get loglines for schedule", e, TailScheduleLogServlet.class);
					}
				}
				else if (logRequest._directionReverse) {
					logEntries = getManager(LoggingManager.class).excerpt(logfileProvider, youngestLogDate, oldestLogDate, (-1 * logLines), filter);
				} else {
					logEntries = getManager(LoggingManager.class).excerpt(logfileProvider, youngestLogDate, oldestLogDate, logLines, filter);
				}
			}

			// default entry, without logs
			Date youngest = scheduleEntryControl.getFinishTime();
			// Before any entries are read, youngest is the run's finish time. It is replaced below
			// when entries exist.
			Date oldest;
			final StringBuilder buffer = new StringBuilder();
			final Map<String, Object> context = new HashMap<>();


			// In centered mode, the position of the centered line among the output lines goes into
			// the context as "centerLogLinePos".
			if (logEntryId != null) {
				final int logLine = logRequest.fillCenteredLogOutputLists(logEntries, buffer, false, false, 0L, logEntryId);
				context.put("centerLogLinePos", logLine);
			} else {
				logRequest.fillLogOutputLists(logEntries, buffer, false, false);
			}

			// With no entries, both bounds are the finish time. Otherwise the first entry is
			// treated as youngest and the last as oldest, so the list must be ordered newest
			// first.
			if (logEntries.isEmpty()) {
				oldest = youngest;
			} else {
				oldest = new Date(logEntries.get(logEntries.size() - 1).getTime());
				youngest = new Date(logEntries.get(0).getTime());
			}
			// The excerpt and its bounds go into the session only when the run has a project.
			if (scheduleProject != null) {
				setMailSessionData(req, buffer, youngest, oldest, logLevel, scheduleProject.getId(), scheduleEntryControl.getScheduleEntry().getName(), logRequest._tname);
			}

			// Also stores the selected run in the session, so a later request without parameters
			// returns to this run.
			logRequest.setAjaxLogSessionData(req, scheduleEntryControl, logLevel, logLines);

			// Copies the output lists filled above into the context; fillLogOutputLists or
			// fillCenteredLogOutputLists must run first.
			logRequest.putLogOutputListsInContext(context);

			setContextAttribute(context, "logEntries", logEntries);
			setContextAttribute(context, "logLevel", logLevel);
			setContextAttribute(context, "logLines", logLines);
			setContextAttribute(context, "lastEntry", oldest);
			setContextAttribute(context, "logDate", youngest);
			setContextAttribute(context, "logDateLong", youngest.getTime());
			setContextAttribute(context, "logEndDate", oldest);

			setContextAttribute(context, PID_CONTEXT, logRequest._pid);
			setContextAttribute(context, SID_CONTEXT, logRequest._sid);
			setContextAttribute(context, SSTART_CONTEXT, logRequest._sstart);
			setContextAttribute(context, SFINISH_CONTEXT, logRequest._sfinish);
			setContextAttribute(context, TNAME_CONTEXT, logRequest._tname);
			// LIVE_CONTEXT and "selectedProject" are null so the shared template shows the history
			// layout.
			setContextAttribute(context, LIVE_CONTEXT, null);
			setContextAttribute(context, SELECTED_SCHEDULE_ENTRY_CONTEXT, selectedScheduleTitle.toString());
			setContextAttribute(context, "selectedProject", null);

			setSessionAttribute(req.getSession(), "lastLogLiveView", false);
			// With this flag set, setSelectedScheduleData restores the run on the next plain
			// request.
			setSessionAttribute(req.getSession(), "lastLogScheduleSelected", true);


			render(out, TAIL_SCHEDULE_LOG_TEMPLATE, context, bundle, req);

		}


	}


	/**
	 * Shows live view
	 *
	 * @param logRequest request for logging information including parameters as e.g. selected project
	 * @param req request
	 * @param out writer
	 */
	private void doShowLive(final ScheduleLogRequest logRequest, final HttpServletRequest req, final PrintWriter out, final ExtendedResourceBundle bundle, final Project project) throws IOException {

		// Select Project
		final StringBuilder selectedProject = new StringBuilder();
		// The project name is the whole title of the live view.
		selectedProject.append(StringUtil.normalize(project.getName()));

		final LogLevel logLevel = getLogLevel(req);
		final int logLines = getLogLines(req);

		// Both bounds are the current time, because the live page starts empty and lines arrive
		// only by AJAX polls.
		final Date youngest = new Date(System.currentTimeMillis());
		final Date oldest = new Date(System.currentTimeMillis());

		// Resets the stored excerpt to an empty buffer, with project id 0 and no schedule or task.
		setMailSessionData(req, new StringBuilder(), youngest, oldest, logLevel, 0L, null, null);

		final Map<String, Object> context = new HashMap<>();

		setContextAttribute(context, HISTORY_PAGE_CONTEXT, getParameter(req, "historypage"));
		// Every list starts empty. The output lists are filled by doGetAjax and rendered with the
		// last-lines template.
		setContextAttribute(context, "logEntries", new ArrayList<LogEntry>());
		setContextAttribute(context, "lines", new ArrayList<>());
		setContextAttribute(context, "linesFull", new ArrayList<>());
		setContextAttribute(context, "levels", new ArrayList<>());
		setContextAttribute(context, "levelIds", new ArrayList<>());
		setContextAttribute(context, "logLevel", logLevel);
		setContextAttribute(context, "logLines", logLines);
		setContextAttribute(context, "logMessageTime", new ArrayList<>());
		setContextAttribute(context, "lastEntry", oldest);
		setContextAttribute(context, "logDate", youngest);
		setContextAttribute(context, "logDateLong", youngest.getTime());
		setContextAttribute(context, "logEndDate", oldest);

		setContextAttribute(context, PID_CONTEXT, logRequest._pid);
		setContextAttribute(context, SID_CONTEXT, logRequest._sid);
		setContextAttribute(context, SSTART_CONTEXT, logRequest._sstart);
		setContextAttribute(context, SFINISH_CONTEXT, logRequest._sfinish);
		setContextAttribute(context, TNAME_CONTEXT, logRequest._tname);
		setContextAttribute(context, LIVE_CONTEXT, logRequest._live);
		setContextAttribute(context, "selectedProject", selectedProject.toString());
		setContextAttribute(context, SELECTED_SCHEDULE_ENTRY_CONTEXT, null);

		setSessionAttribute(req.getSession(), "lastLogLiveView", true);
		setSessionAttribute(req.getSession(), "lastLogScheduleSelected", false);
		setSessionAttribute(req.getSession(), "lastLogLineColored", Boolean.FALSE);
		setSessionAttribute(req.getSession(), "lastLogSyncLevel", logLevel);
		// The poll start is the render time, so the first poll returns only lines logged after
		// this page was built.
		setSessionAttribute(req.getSession(), "lastLogSyncDate", youngest);
		setSessionAttribute(req.getSession(), "lastLogLinesCount", logLines);

		render(out, TAIL_SCHEDULE_LOG_TEMPLATE, context, bundle, req);
	}

	private void doShowScheduleList(final ScheduleLogRequest logRequest, final HttpServletRequest req, final WebConnection connection, final ProjectStorage projectStorage, final PrintWriter out, final ExtendedResourceBundle bundle) throws IOException {
		// The "maxCount" parameter replaces the default of 100 runs per project; it is parsed with
		// Integer.parseInt.
		int maxCount = MAX_SHOWN_COUNT_PER_PROJECT;

		final String pMaxCount = getParameter(req, "maxCount");
		if (pMaxCount != null) {
			maxCount = Integer.parseInt(pMaxCount);
		}

		final AdminService adminService = connection.getService(AdminService.class);

		final ScheduleStorage scheduleStorage = adminService.getScheduleStorage();


		// Default window: the last 186 days, up to now.
		Date from = new Date(System.currentTimeMillis() - DEFAULT_TIME_RANGE);
		Date until = new Date(System.currentTimeMillis());

		// Both "from" and "to" must be present, or the default window stays.
		if ((logRequest._from != null) && (logRequest._to != null)) {
			final long fromTimestamp = Long.parseLong(logRequest._from);
			final long toTimestamp = Long.parseLong(logRequest._to);

			// Reversed bounds are swapped and the upper one is widened by a second; from=5000 and
			// to=2000 give from 2000 and until 6000.
			if (fromTimestamp <= toTimestamp) {
				until = new Date(toTimestamp);
				from = new Date(fromTimestamp);
			} else {
				until = new Date(fromTimestamp + 1000);
				from = new Date(toTimestamp);
			}
		}

		// youngestDate only moves later and oldestDate only moves earlier. With from=100,
		// until=900 and one project whose runs start at 700 and 300, the results are 700 and 300.
		Date youngestDate = from;
		Date oldestDate = until;
		// The inherited getProjectList filters the active projects before they are sorted by name.
		List<Project> projects = getProjectList(req, Arrays.asList(projectStorage.getProjects(true)));
		final List<Date> youngestDates = new ArrayList<>();
		final List<Date> oldestDates = new ArrayList<>();
		Collections.sort(projects, new ProjectComparator(ProjectComparator.Order.NAME));
		final List<List<ScheduleEntryControlInfo>> scheduleEntries = new ArrayList<>();

		Logging.logDebug("List Schedule-Entry-Logs from " + from + " until " + until, TailScheduleLogServlet.class);

		for (final Project project : projects) {

			final List<ScheduleEntryControl> entryControlList;
			// A negative count reads the history in reverse direction.
			if (logRequest._directionReverse) {
				entryControlList = scheduleStorage.getHistory(from, until, (-1 * maxCount), project);
				Logging.logDebug(entryControlList.size() + " reversed entries found for project" + project.getName(), TailScheduleLogServlet.class);
			} else {
				entryControlList = scheduleStorage.getHistory(from, until, maxCount, project);
				Logging.logDebug(entryControlList.size() + " entries found for project" + project.getName(), TailScheduleLogServlet.class);
			}

			if (!entryControlList.isEmpty()) {
				// Only for the debug log; index 0 and the last index are read because the list is
				// not empty.
				Logging.logDebug("youngest entry: " + entryControlList.get(0).getStartTime(), TailScheduleLogServlet.class);
				Logging.logDebug("oldest entry: " + entryControlList.get(entryControlList.size() - 1).getStartTime(), TailScheduleLogServlet.class);
			}

			// new list from project schedules
			final List<ScheduleEntryControlInfo> controlList = ScheduleEntryControlInfo.getScheduleEntryControls(entryControlList, null, getManager(UserManager.class));
			// A list is added for every project, even an empty one, so its index matches the
			// projects list.
			scheduleEntries.add(controlList);

			// null placeholders keep the date lists aligned with the projects for projects without
			// runs.
			if (entryControlList.isEmpty()) {
				youngestDates.add(null);
				oldestDates.add(null);
				continue;
			}
			// The first element's start is treated as the project's newest and the last element's
			// start as its oldest.
			youngestDates.add(entryControlList.get(0).getStartTime());
			oldestDates.add(entryControlList.get(entryControlList.size() - 1).getStartTime());
			if (entryControlList.get(0).getStartTime().after(youngestDate)) {
				youngestDate = entryControlList.get(0).getStartTime();
			}
			if (entryControlList.get(entryControlList.size() - 1).getStartTime().before(oldestDate)) {
				oldestDate = entryControlList.get(entryControlList.size() - 1).getStartTime();
			}
		}

		final Map<String, Object> context = new HashMap<>();

		// null when "/log/schedule" is not a directory; the template receives that null.
		final Map<String, String> sizeMap = getFormattedFileSizes("/log/schedule");
		setContextAttribute(context, LOG_FILE_SIZES_CONTEXT, sizeMap);
		setContextAttribute(context, MAX_COUNT_CONTEXT, maxCount);
		setContextAttribute(context, PROJECT_YOUNGEST_CONTEXT, youngestDates);
		setContextAttribute(context, PROJECT_OLDEST_CONTEXT, oldestDates);
		setContextAttribute(context, YOUNGEST_CONTEXT, youngestDate);
		setContextAttribute(context, OLDEST_CONTEXT, oldestDate);
		setContextAttribute(context, SCHEDULES_CONTEXT, scheduleEntries);
		setContextAttribute(context, PROJECTS_CONTEXT, projects);

		setSessionAttribute(req.getSession(), "lastLogLiveView", false);
		setSessionAttribute(req.getSession(), "lastLogScheduleSelected", false);

		// Both session flags are false afterwards, so the next plain request shows the list again.
		render(out, TAIL_SCHEDULES_TEMPLATE, context, bundle, req);
	}

	/**
	 * Returns a map with file names of log files and their binary sizes as human-readable strings
	 *
	 * @param directory server directory with schedule log files
	 * @return the map, or {@code null} if the directory is no directory
	 */
	public Map<String, String> getFormattedFileSizes(final String directory) throws IOException {

		// get server directory
		final ServerManager serverManager = getManager(ServerManager.class);
		// The handle is opened per call and closed in the finally block, including on the early
		// null return.
		final FileSystem<?> serverDirectory = serverManager.getRestrictedServerDirectory();

		try {
			final FileHandle handle = serverDirectory.obtain(directory);
			if (!handle.isDirectory()) {
				return null;
			}

			final List<FileHandle> fileHandleList = handle.listFiles();
			final HashMap<String, String> result = new HashMap<>();
			for (final FileHandle file : fileHandleList) {
				// Keys are bare file names, so the template can match them to the schedule log
				// file names.
				result.put(file.getName(), de.galbevo.common.StringUtil.getHumanReadableSize(file.getSize(), de.galbevo.common.StringUtil.SizeUnit.DYNAMIC, true));
			}
			return result;
		} finally {
			IoUtil.safeClose(serverDirectory);
		}
	}

	/**
	 * Answers a live-view poll with the lines logged since "from" by any running schedule of the
	 * project, at the stored level or above. It writes nothing when the session has no listener
	 * manager.
	 */
	private void doGetAjax(final ScheduleLogRequest logRequest, final HttpServletRequest req, final HttpServletResponse res, final long from, final LogLevel logLevel, final Project project) throws ServletException, IOException {

		final Date lastEntry = new Date(System.currentTimeMillis());
		// The sync date moves to now before the query, so the next poll starts where this one
		// ends.
		req.getSession().setAttribute("lastLogSyncDate", lastEntry);

		// Set by doShowLive or setAjaxLogSessionData; this poll depends on one of them having run.
		final int logLines = (Integer)req.getSession().getAttribute("lastLogLinesCount");

		final TailLogListenerManager manager = (TailLogListenerManager)req.getSession().getAttribute("tailLogListenerManager");
		if (manager != null) {

			final List<Filter<LogInfo>> filters = new ArrayList<>();

			// The cast to the implementation gives access to getRunningEntries.
			final ScheduleStorageImpl scheduleStorage = (ScheduleStorageImpl)getConnection(req).getService(AdminService.class).getScheduleStorage();

			final List<ScheduleEntry> projctSchedules = scheduleStorage.getScheduleEntries(project);

			// Adds one "seID" filter for each schedule entry of the project with at least one
			// running control.
			for (final ScheduleEntry entry : projctSchedules) {
				final List<ScheduleEntryControl> runningSchedules = scheduleStorage.getRunningEntries(entry.getId());
				if (!runningSchedules.isEmpty()) {
					filters.add(new MdcLogFilter("seID", String.valueOf(entry.getId())));
				}
			}

			final Filter<LogInfo> orFilter = Filter.Util.or(filters);
			// A line passes only if it meets the level, matches one of the running schedules, and
			// carries this project's "pID".
			final Filter<LogInfo> logFilter = Filter.Util.and(new LevelLogFilter(logLevel), orFilter, new MdcLogFilter("pID", String.valueOf(project.getId())));

			final List<LogInfo> infos = manager.getFiltered(from, logFilter);
			// New lines are appended to the text stored under LREQ_TYPE_ID, or to a fresh buffer
			// when none exists. The result is stored back as "lastRequestedDataValue".
			final StringBuilder buffer = getLastRequestDataValue(req, LREQ_TYPE_ID, StringBuilder.class, new StringBuilder());
			logRequest.fillLogListenerOutputLists(infos, logLines, buffer);

			req.getSession().setAttribute("lastRequestedDataValue", buffer);

			final ExtendedResourceBundle bundle = getResourceBundle(req);
			final Map<String, Object> context = new HashMap<>();

			initHtmlResponse(res);
			final PrintWriter out = res.getWriter();

			logRequest.putLogOutputListsInContext(context);
			setContextAttribute(context, "logEntries", infos);
			setContextAttribute(context, "lastEntry", lastEntry.getTime());
			setContextAttribute(context, "logLevel", logLevel);
			setContextAttribute(context, "logDate", new Date(from));

			// Uses the number of short messages to work out whether the first new line continues
			// the alternating coloring.
			setFirstlineColoredState(logRequest.logMessageShort.size(), req, context);

			render(out, TAIL_SCHEDULE_LOG_LASTLINES_TEMPLATE, context, bundle, req);

			out.flush();
		}
	}

	/**
	 * Returns the run with id sid among at most 100 history entries of project pid between sstart
	 * and sfinish. A missing or non-numeric parameter gives a NumberFormatException and so null.
	 * So does an unknown project or a run beyond the first 100 entries.
	 */
	private ScheduleEntryControl getScheduleEntryControl(final ScheduleLogRequest logRequest, final HttpServletRequest req) {
		try {
			final long projectId = Long.parseLong(logRequest._pid);

			final Project project = getConnection(req).getService(AdminService.class).getProjectStorage().getProject(projectId);

			final long scheduleEntryId = Long.parseLong(logRequest._sid);
			final long scheduleStart = Long.parseLong(logRequest._sstart);
			final long scheduleFinish = Long.parseLong(logRequest._sfinish);
			if (project != null) {
				// Only the first 100 entries in the range are searched.
				final List<ScheduleEntryControl> entryList = getConnection(req).getService(AdminService.class).getScheduleStorage().getHistory(new Date(scheduleStart), new Date(scheduleFinish), 100, project);

				for (final ScheduleEntryControl entryControl : entryList) {
					if (entryControl.getId() == scheduleEntryId) {
						return entryControl;
					}
				}
			}
		} catch (final NumberFormatException e) {
			return null;
		}
		return null;
	}

	/**
	 * Stores the last rendered excerpt and the bounds, level, project, schedule and task it was
	 * read with, under the "lastRequested..." session keys.
	 */
	private void setMailSessionData(final HttpServletRequest req, final StringBuilder buffer, final Date youngest, final Date oldest, final LogLevel logLevel, final long projectId, final String scheduleName, final String taskName) {
		setSessionAttribute(req.getSession(), "lastRequestedDataValue", buffer);
		setSessionAttribute(req.getSession(), "lastRequestedDataType", LREQ_TYPE_ID);
		setSessionAttribute(req.getSession(), "lastRequestedLogBegin", youngest);
		setSessionAttribute(req.getSession(), "lastRequestedLogEnd", oldest);
		setSessionAttribute(req.getSession(), "lastRequestedLogLevel", logLevel);
		setSessionAttribute(req.getSession(), "lastRequestedLogProjectId", projectId);
		setSessionAttribute(req.getSession(), "lastRequestedLogSchedule", scheduleName);
		setSessionAttribute(req.getSession(), "lastRequestedLogScheduleTask", taskName);
	}

	/**
	 * Static, like setSessionAttribute below, so the nested request class can call it without a
	 * servlet instance.
	 */
	private static void setContextAttribute(final Map<String, Object> context, final String key, final Object value) {
		context.put(key, value);
	}

	private static void setSessionAttribute(final HttpSession session, final String key, final Object value) {
		session.setAttribute(key, value);
	}

	/**
	 * Represents a logging request with different kind of parameters as e.g. download or projectId
	 */
	protected static class ScheduleLogRequest extends TailLogServlet.LogRequest {
		// String download file parameter
		protected String _download;

		// "true" for an AJAX sync request of the live view
		protected String _ajaxSync;

		// set for the live view
		protected String _live;

		// pID: number
		protected String _pid;

		// sID: number
		protected String _sid;

		// start of the history time range (millis)
		protected String _sstart;

		// end of the history time range (millis)
		protected String _sfinish;

		// search for entries of task with name = tName
		protected String _tname;

		/**
		 * Raw millisecond string. In the history view it is the lower (older) bound; in the list
		 * view it is ordered against _from.
		 */
		protected String _to;

		/**
		 * Raw millisecond string. In the history view it is the upper (newer) bound, plus one
		 * millisecond.
		 */
		protected String _from;

		/**
		 * Any non-null value forces the list instead of the history or live view.
		 */
		protected String _select;

		/**
		 * Only the value "true" triggers storing the requested run in the session.
		 */
		protected String _forceselection;

		// follow reversed direction
		protected boolean _directionReverse;

		// set by the "extern" request parameter
		protected boolean _directCall;

		/**
		 * Runs only when the selection flag is Boolean.TRUE, and then replaces the five run fields
		 * with the session values.
		 */
		protected void setSelectedScheduleData(final HttpServletRequest req) {
			if ((req.getSession().getAttribute("lastLogScheduleSelected") != null) && (Boolean)req.getSession().getAttribute("lastLogScheduleSelected")) {
				_pid = (String)req.getSession().getAttribute("lastLogScheduleEntryProjectId");
				// Uses String.valueOf because the control id is stored as the value of getId() and
				// not as a String.
				_sid = String.valueOf(req.getSession().getAttribute("lastLogScheduleEntryControlId"));
				_sstart = (String)req.getSession().getAttribute("lastLogScheduleEntryStart");
				_sfinish = (String)req.getSession().getAttribute("lastLogScheduleEntryFinish");
				_tname = (String)req.getSession().getAttribute("lastLogScheduleEntryTaskName");
			}
		}

		/**
		 * Prepares the session for the next AJAX poll (level, line count, sync time now) and
		 * records the run as the current selection.
		 */
		protected void setAjaxLogSessionData(final HttpServletRequest req, final ScheduleEntryControl scheduleEntryControl, final LogLevel logLevel, final int logLines) {
			TailScheduleLogServlet.setSessionAttribute(req.getSession(), "lastLogLineColored", Boolean.FALSE); // first line is never colored
			TailScheduleLogServlet.setSessionAttribute(req.getSession(), "lastLogSyncLevel", logLevel);
			TailScheduleLogServlet.setSessionAttribute(req.getSession(), "lastLogSyncDate", new Date(System.currentTimeMillis()));
			TailScheduleLogServlet.setSessionAttribute(req.getSession(), "lastLogLinesCount", logLines);
			setScheduleEntrySessionData(req, scheduleEntryControl);
		}

		/**
		 * Stores the string fields as they are, so setSelectedScheduleData can read them back with
		 * String casts.
		 */
		protected void setScheduleEntrySessionData(final HttpServletRequest req, final ScheduleEntryControl scheduleEntryControl) {
			TailScheduleLogServlet.setSessionAttribute(req.getSession(), "lastLogScheduleEntryId", scheduleEntryControl.getScheduleEntry().getId());
			TailScheduleLogServlet.setSessionAttribute(req.getSession(), "lastLogScheduleEntryControlId", scheduleEntryControl.getId());
			TailScheduleLogServlet.setSessionAttribute(req.getSession(), "lastLogScheduleEntryProjectId", _pid);
			TailScheduleLogServlet.setSessionAttribute(req.getSession(), "lastLogScheduleEntryStart", _sstart);
			TailScheduleLogServlet.setSessionAttribute(req.getSession(), "lastLogScheduleEntryFinish", _sfinish);
			TailScheduleLogServlet.setSessionAttribute(req.getSession(), "lastLogScheduleEntryTaskName", _tname);
		}

		/**
		 * Every field is read again for each request. Only "direction=reverse" and "extern=true"
		 * set the two boolean flags.
		 */
		protected void saveRequestParameter(final HttpServletRequest req) {
			_download = FSServlet.getParameter(req, "download");
			_ajaxSync = FSServlet.getParameter(req, "ajaxSync");
			_pid = FSServlet.getParameter(req, "pid");
			_sid = FSServlet.getParameter(req, "sid");
			_sstart = FSServlet.getParameter(req, "sstart");
			_sfinish = FSServlet.getParameter(req, "sfinish");
			_tname = FSServlet.getParameter(req, "tname");
			_from = FSServlet.getParameter(req, "from");
			_to = FSServlet.getParameter(req, "to");
			_live = FSServlet.getParameter(req, "live");
			_select = FSServlet.getParameter(req, "select");
			_forceselection = FSServlet.getParameter(req, "forceselection");
			_directionReverse = "reverse".equals(FSServlet.getParameter(req, "direction"));
			_directCall = "true".equals(FSServlet.getParameter(req, "extern"));
		}
	}
}
