package de.galbevo.firstspirit.io.servlet.admin;

import de.galbevo.common.LogLevel;
import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.admin.ProjectStorage;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.common.CMSException;
import de.galbevo.firstspirit.io.servlet.FSServlet;
import de.galbevo.firstspirit.logging.LogInfo;
import de.galbevo.firstspirit.server.LoggingManager;
import de.galbevo.firstspirit.server.logging.LogEntry;
import de.galbevo.firstspirit.server.logging.LogEntryId;
import de.galbevo.firstspirit.server.logging.RegExLogFilter;
import de.galbevo.firstspirit.store.access.ProjectComparator;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class TailLogServlet extends AdminServlet {
  private static final long serialVersionUID = -2458280963956478305L;

  protected static final String EXCEPTION_PATTERN = "Exception";

  /**
   * Each level maps to HTML with a CSS class. INFO, WARN and SYS are padded with non-breaking
   * spaces to five characters so the columns line up.
   */
  public static final Map<LogLevel, String> LEVEL_MAP = new EnumMap<LogLevel, String>(LogLevel.class);
  public static final Map<LogLevel, String> LEVELID_MAP;

  static {
    LEVEL_MAP.put(LogLevel.FATAL,  "<span class=\"logFatal\">FATAL</span>");
    LEVEL_MAP.put(LogLevel.ERROR,  "<span class=\"logError\">ERROR</span>");
    LEVEL_MAP.put(LogLevel.INFO,  "<span class=\"logInfo\">INFO&#160;</span>");
    LEVEL_MAP.put(LogLevel.WARN,  "<span class=\"logWarn\">WARN&#160;</span>");
    LEVEL_MAP.put(LogLevel.DEBUG, "<span class=\"logDebug\">DEBUG</span>");
    LEVEL_MAP.put(LogLevel.TRACE, "<span class=\"logTrace\">TRACE</span>");
    LEVEL_MAP.put(LogLevel.SYSTEM, "<span class=\"logSys\">SYS&#160;&#160;</span>");

    LEVELID_MAP = new EnumMap<LogLevel, String>(LogLevel.class);
    LEVELID_MAP.put(LogLevel.FATAL,  "logFatalColor");
    LEVELID_MAP.put(LogLevel.ERROR,  "logErrorColor");
    LEVELID_MAP.put(LogLevel.INFO,   "logInfoColor");
    LEVELID_MAP.put(LogLevel.WARN,   "logWarnColor");
    LEVELID_MAP.put(LogLevel.DEBUG,  "logDebugColor");
    LEVELID_MAP.put(LogLevel.TRACE,  "logTraceColor");
    LEVELID_MAP.put(LogLevel.SYSTEM, "logSysColor");
  }

  protected static final String LOG_ENTRY_ID = "logEntryId";

  // template name of the project selection dialog
  protected static final String TAIL_PROJECTS_TEMPLATE = "TailLogServletProjects";

  protected static final String PROJECTS_CONTEXT = "projects";
  protected static final String SELECTED_PROJECT_CONTEXT = "selectedProject";
  protected static final String LOGDATE_CONTEXT = "logDate";
  protected static final String LOGDATELONG_CONTEXT = "logDateLong";
  protected static final String LOGENDDATE_CONTEXT = "logEndDate";
  protected static final String LOGENTRIES_CONTEXT = "logEntries";
  protected static final String NO_LOGENTRIES_CONTEXT = "noEntriesMessage";
  protected static final String LOG_LINES_CONTEXT = "logLines";
  protected static final String LINESFULL_CONTEXT = "linesFull";
  protected static final String LEVELS_CONTEXT = "levels";
  protected static final String LEVELIDS_CONTEXT = "levelIds";
  // log level for nice CSS log highlighting
  protected static final String LOG_LEVEL_CONTEXT = "logLevel";
  // List of shortened log messages
  protected static final String LINES_CONTEXT = "lines";
  // List of log message times
  protected static final String LOG_LINE_TIMES_CONTEXT = "logMessageTime";

  protected static final String LAST_ENTRY_CONTEXT = "lastEntry";

  protected static final String FIRSTLINECOLORED_CONTEXT = "isFirstLineColored";

  protected static final String CENTER_LOGLINE_POS_CONTEXT = "centerLogLinePos";


  protected static final String LLOG_SCHEDULE_ENTRY_ID = "lastLogScheduleEntryId";
  protected static final String LLOG_SCHEDULE_ENTRY_CONTROL_ID = "lastLogScheduleEntryControlId";
  protected static final String LLOG_SCHEDULE_ENTRY_PROJECT_ID = "lastLogScheduleEntryProjectId";
  protected static final String LLOG_SCHEDULE_ENTRY_START = "lastLogScheduleEntryStart";
  protected static final String LLOG_SCHEDULE_ENTRY_FINISH = "lastLogScheduleEntryFinish";
  protected static final String LLOG_SCHEDULE_ENTRY_TASK = "lastLogScheduleEntryTaskName";

  protected static final String LLOG_SCHEDULE_SELECTED = "lastLogScheduleSelected";
  protected static final String LLOG_PROJECT_ID = "lastLogProjectId";
  protected static final String LLOG_PROJECT_SELECTED = "lastLogProjectSelected";

  protected static final String LLOG_LOGLINE_COLORED = "lastLogLineColored";
  protected static final String LLOG_SYNC_LEVEL = "lastLogSyncLevel";
  protected static final String LLOG_SYNC_DATE = "lastLogSyncDate";

  protected static final String LLOG_LINES_COUNT = "lastLogLinesCount";
  protected static final String LLOG_LIVE_VIEW = "lastLogLiveView";

  protected static final int DEFAULT_LOG_LINES = 100;

  protected static final long MILLISECONDS_24H = 1000L * 60 * 60 * 24;
  protected static final long MILLISECONDS_1W = 1000L * 60 * 60 * 24 * 7;


  protected void initLoggingListener(final HttpServletRequest req) {
    final HttpSession session = req.getSession();
    // count this request at the session's log listener manager, if there is one
    final TailLogListenerManager manager = (TailLogListenerManager) session.getAttribute("tailLogListenerManager");
    // Without a manager in the session this does nothing.
    if (manager != null) {
      manager.incCounter(session);
    }
  }


  /**
   * Gets the requested max lines count to display.
   *
   * @param req The incoming ServletRequest.
   */
  protected int getLogLines(final HttpServletRequest req) {
    final String logLinesDisplay = getParameter(req, LOG_LINES_CONTEXT);
    int logLines;
    // An explicit value is stored in the session, so later requests without the parameter reuse
    // it; a default of 100 applies only when neither is present. A value that is not a number
    // throws NumberFormatException.
    if (logLinesDisplay != null && !"".equals(logLinesDisplay)) {
      logLines = Integer.parseInt(logLinesDisplay);
      req.getSession().setAttribute(LLOG_LINES_COUNT, logLines);
    } else if (req.getSession().getAttribute(LLOG_LINES_COUNT) != null) {
      logLines = (Integer) req.getSession().getAttribute(LLOG_LINES_COUNT);
    } else {
      logLines = DEFAULT_LOG_LINES;
    }
    return logLines;
  }

  /**
   * Gets the requested log level to display.
   * @param req The incoming ServletRequest.
   * @return Returns the desired filter LogLevel.
   */
  protected LogLevel getLogLevel(final HttpServletRequest req) {
    final String logLevelSt = getParameter(req, LOG_LEVEL_CONTEXT);
    LogLevel logLevel;
    // An explicit level is remembered in the session; WARN is used only when nothing was ever
    // chosen. An empty string is not filtered out here and goes straight to fromLogName.
    if (logLevelSt != null) {
      logLevel = LogLevel.fromLogName(logLevelSt);
      req.getSession().setAttribute(LLOG_SYNC_LEVEL, logLevel);
    } else if (req.getSession().getAttribute(LLOG_SYNC_LEVEL) != null) {
      logLevel = (LogLevel) req.getSession().getAttribute(LLOG_SYNC_LEVEL);
    } else {
      logLevel = LogLevel.WARN;
    }
    return logLevel;
  }


  /**
   * Normalizes String and cuts if needed
   * @param value any text line
   * @return shortend and normalized text
   */
  protected static String shortMessage(final String value, final boolean withDate) {
    // Reserves 11 characters for the time stamp when withDate is set.
    return shortMessage(value, withDate?11:0);
  }
  /**
   * Normalizes String and cuts if needed
   * @param value any text line
   * @return shortend and normalized text
   */
  protected static String shortMessage(final String value, final boolean withDate, final int substraction) {
    return shortMessage(value, (withDate?11:0)+substraction);
  }

  /**
   * Normalizes String and cuts if needed
   * @param value any text line
   * @return shortend and normalized text
   */
  protected static String shortMessage(String value, final int substraction) {
    if (value == null) {
      return "";
    }

    // Only the first line of a multi-line text is kept, and the cut to length happens after that.
    if (value.indexOf('\n') > -1) {
      value = value.substring(0, value.indexOf('\n'));
    }
    // The display width is 74 characters minus the reserved prefix. With withDate (11) and a
    // 9-character MDC prefix, 54 characters are kept before " [...]" is added. A subtraction of 74
    // or more gives zero or a negative length, and substring then throws for any non-empty text.
    final int textLength = 74 - substraction;
    if (value.length() > textLength) {
      // The cut is made before escaping, so an entity such as &amp; is never split. The escaped
      // result can still be longer than textLength.
      value = value.substring(0, textLength) + " [...]";
    }

    return normalized(value);
  }

  /**
   * Normalizes String.
   * @param value any text
   * @return normalized text
   */
  protected static String normalized(String value) {
    if (value == null) {
      return "";
    }

    // The ampersand has to be escaped first; if it came later, the &lt; and &gt; produced next
    // would be escaped a second time.
    value = value.replaceAll("&", "&amp;");
    value = value.replaceAll("<", "&lt;");
    value = value.replaceAll(">", "&gt;");

    // Stack frame lines ("\tat ...)") are kept on one line with non-breaking spaces. This runs
    // after the angle brackets are escaped, so the markup added here stays intact.
    value = value.replaceAll("\\tat (.*)\\)", "<nobr>&nbsp;&nbsp;at&nbsp;$1)</nobr>");

    value = value.replaceAll("\\n", "<br/>");

    value = value.trim();
    // Text that contains a stack trace gets a blank gap after it.
    if (value.contains("</nobr>")) {
      value = value.concat("<br/><br/>");
    }

    return value;
  }

  /**
   * Shows all current projects on a HTML dialog.
   * @param req The incoming ServletRequest.
   * @param out The Printwriter to send data.
   * @param projectStorage get all project from there
   * @param resourceBundle text resource bundle for dialog text
   * @throws IOException
   */
  protected void doShowProjectList(final HttpServletRequest req, final PrintWriter out,
     final ProjectStorage projectStorage, final ExtendedResourceBundle resourceBundle)
      throws IOException {
    final List<Project> projects = getProjectList(req, Arrays.asList(projectStorage.getProjects(true)));
    // getProjectList receives a fixed-size list from Arrays.asList; sorting it here is allowed
    // only if the returned list can have its elements set.
    Collections.sort(projects, new ProjectComparator(ProjectComparator.Order.NAME));

    final Map<String, Object> context = new HashMap<String, Object>();
    context.put(PROJECTS_CONTEXT, projects);

    render(out, TAIL_PROJECTS_TEMPLATE, context, resourceBundle, req);
  }

  /**
   * Checks if a project is selected
   * @param req The incoming ServletRequest.
   * @param storage get all project from there
   * @param project the already selected project or null
   * @param pid the provided project id or null
   * @param out The Printwriter to send data.
   * @param resourceBundle text resource bundle for dialog text
   * @return project
   * @throws java.io.IOException
   */
  protected Project checkForProjectSelection(final HttpServletRequest req,
    final ProjectStorage storage, Project project, final String pid,
    final PrintWriter out, final ExtendedResourceBundle resourceBundle) throws IOException {
    // project comes from request, so check for existence
    if (pid != null) {
      // A pid that is not a number throws NumberFormatException. An unknown id shows the project
      // list and returns null, so the caller should stop its own output.
      final long projectId = Long.parseLong(pid);
      project = storage.getProject(projectId);
      if (project != null) {
        //project ok
        req.getSession().setAttribute(LLOG_PROJECT_SELECTED, true);
        req.getSession().setAttribute(LLOG_PROJECT_ID, projectId);
      } else {
        req.getSession().setAttribute(LLOG_PROJECT_SELECTED, false);
        //access dialog, please choose project
        doShowProjectList(req, out, storage, resourceBundle);
        out.flush();
      }
    }
    return project;
  }

  /**
   * Ensures that we paint every 2nd line grey.
   * @param linesSize number of logged lines
   * @param req The incoming ServletRequest.
   * @param context The rendering context.
   */
  protected void setFirstlineColoredState(final int linesSize, final HttpServletRequest req,
      final Map<String, Object> context) {
    // Expects LLOG_LOGLINE_COLORED to be set in the session already; if it is missing, unboxing
    // the null throws. With an odd number of lines the stripe phase flips, so the next batch keeps
    // alternating grey rows, e.g. 3 lines starting uncoloured make the next batch start coloured.
    final boolean firstLineColored = (Boolean) req.getSession().getAttribute(LLOG_LOGLINE_COLORED);
    // An even count leaves the alternation where it was, so the stored state is written back
    // unchanged.
    if (linesSize % 2 == 0) {
      // even count of log lines, so last one has the last state of colored
      context.put(FIRSTLINECOLORED_CONTEXT, firstLineColored);
      req.getSession().setAttribute(LLOG_LOGLINE_COLORED, firstLineColored);
    } else {
      context.put(FIRSTLINECOLORED_CONTEXT, !firstLineColored);
      req.getSession().setAttribute(LLOG_LOGLINE_COLORED, !firstLineColored);
    }
  }

  /**
   * Get log list according to reguest type id.
   * @param logRequest type id
   * @param req The incoming ServletRequest.
   * @param from start point for log fetching
   * @param filter used log filter
   * @param logLines max log lines count
   * @return log list according to reguest type id
   * @throws de.galbevo.firstspirit.common.CMSException
   */
  protected List<LogEntry> getLogListSearchAndDetail(final LogRequest logRequest,
    final HttpServletRequest req, final long from, final Filter<LogInfo> filter,
    final int logLines, final Date youngest, final Date oldest) throws CMSException {
    List<LogEntry> logList = new ArrayList<LogEntry>();
    // If neither search nor detail is set, the empty list is returned unchanged.
    if (logRequest.typeSearch) {
      final String sTo = getParameter(req, "to");
      long to;
      if (sTo != null && !"".equals(sTo) && !"-1".equals(sTo)) {
        to = Long.parseLong(sTo);
      } else {
        // With no usable "to" value, the window reaches back 24 hours from "from". The value "-1"
        // counts as missing here, but it still chooses the one-week branch further down.
        to = from - MILLISECONDS_24H;
      }

      // oldest is a caller-owned Date that is changed in place, so the caller sees the lower bound
      // that was worked out here.
      oldest.setTime(to);

      final String searchPattern = getParameter(req, "searchPattern");
      if (searchPattern != null) {
        // Any mode other than 1 falls back to matching "Exception". A value that is not a number
        // throws NumberFormatException.
        final int searchPatternMode = Integer.parseInt(searchPattern);
        final RegExLogFilter regExLogFilter;
        if (searchPatternMode == 1) {
          // mode 1: user supplied pattern
          final String pattern = getParameter(req, "pattern");
          regExLogFilter = RegExLogFilter.exactly(pattern);
        } else {
          // Default
          regExLogFilter = RegExLogFilter.exactly(EXCEPTION_PATTERN);
        }

        final Filter<LogInfo> andLogFilter = Filter.Util.and(filter, regExLogFilter);

        final String sFrom = getParameter(req, "from");
        if ("-1".equals(sFrom)) {
          // "from" = -1 searches back from now; a negative count is passed so that the logLines
          // entries are taken from that end. The +1 ms keeps an entry that falls exactly at "to"
          // out of the range.
          logList = getManager(LoggingManager.class).search(new Date(System.currentTimeMillis()),
              new Date(oldest.getTime() + 1L), -1L * logLines, andLogFilter);
        } else if ("-1".equals(sTo)) {
          // "to" = -1 widens the lower bound by one more week, e.g. from-24h-7d, before searching
          // from youngest.
          logList = getManager(LoggingManager.class).search(youngest,
              new Date(oldest.getTime() - MILLISECONDS_1W), logLines, andLogFilter);
        } else {
          logList = getManager(LoggingManager.class).search(youngest, oldest, logLines, andLogFilter);
        }
      } else {
        logList = new ArrayList<LogEntry>();
      }

    } else if (logRequest.typeDetail) {
      final String sLogLinesBefore = getParameter(req, "before");
      // The detail request expects "before", "after" and the entry id; if "before" or "after" is
      // missing or not a number, parseInt throws.
      final int logLinesBefor = Integer.parseInt(sLogLinesBefore);
      final String sLogLinesAfter = getParameter(req, "after");
      final int logLinesAfter = Integer.parseInt(sLogLinesAfter);
      final String sLogEntryId = getParameter(req, LOG_ENTRY_ID);

      logList = getManager(LoggingManager.class).select(LogEntryId.valueOf(sLogEntryId),
          logLinesBefor, logLinesAfter, filter);
    }

    return logList;
  }


  /**
   * Helper class for LoggingManager request signing.
   * Defines all boolen flags to mark the request call.
   * Holds only the necessary arrays or list und methods for request result output.
   *
   */
  protected static class LogRequest {
    protected boolean typeHistory;
    protected boolean typeSearch;
    protected boolean typeDetail;
    protected boolean typeLive;
    protected boolean typeCenter;
    protected boolean typeImage;

    protected List<String> logLevelCssClasses = new ArrayList<String>(); //LEVELIDS_CONTEXT
    protected List<String> logLevelHtmlCode = new ArrayList<String>(); //LEVELS_CONTEXT
    protected List<String> logMessageShort = new ArrayList<String>(); //LINES_CONTEXT
    protected List<String> logMessageFull = new ArrayList<String>(); //LINESFULL_CONTEXT
    protected List<Date> logMessageTime = new ArrayList<Date>(); //LOG_LINE_TIMES_CONTEXT

    /**
     * Gets the calling point and assign boolen flags to helper attributes.
     * @param req the incoming request
     */
    protected void setGeneralCallingTypes(final HttpServletRequest req) {
      final String type = FSServlet.getParameter(req, "type");
      final String center = FSServlet.getParameter(req, "center");
      typeDetail = "detail".equals(type);
      typeHistory = "history".equals(type);
      typeSearch = "search".equals(type);
      // A request with no "type" parameter is treated as the live view. An unknown type value
      // leaves every type flag false.
      typeLive = type == null;

      typeCenter = "1".equals(center);

      final String xImage = FSServlet.getParameter(req, "xImage");
      typeImage = xImage != null;
    }

    /** clear all result lists. */
    protected void resetOutputLists() {
      logLevelCssClasses = new ArrayList<String>();
      logLevelHtmlCode = new ArrayList<String>();
      logMessageShort = new ArrayList<String>();
      logMessageFull = new ArrayList<String>();
      logMessageTime = new ArrayList<Date>();
    }

    /**
     * convert the log result into string arrays.
     * @param logList log list according to reguest type id
     * @param sessionBuffer used to build up the content text
     * @param searchMode means breaking after 74 chars, plus time stamp size
     * @param mdcPrefixMode mark the string with hierarchical prefix
     */
    protected void fillLogOutputLists(final List<LogEntry> logList,
        final StringBuilder sessionBuffer, final boolean searchMode, final boolean mdcPrefixMode) {
      // Each call starts new list instances, so lists already placed in a render context are not
      // changed by it.
      resetOutputLists();
      for (final LogEntry entry : logList) {
        logLevelCssClasses.add(LEVELID_MAP.get(entry.getLevel()));
        logLevelHtmlCode.add(LEVEL_MAP.get(entry.getLevel()));
        if (mdcPrefixMode) {
          final String mdcPrefixStr = getLogMessageMdcPrefix(entry);
          // The MDC prefix length is taken off the width, so the prefixed short line stays within
          // the same overall budget.
          logMessageShort.add(mdcPrefixStr + shortMessage(entry.getAbstract(), searchMode, mdcPrefixStr.length()));
          logMessageFull.add(mdcPrefixStr + normalized(entry.getFulltext()));
        } else {
          logMessageShort.add(shortMessage(entry.getAbstract(), searchMode));
          logMessageFull.add(normalized(entry.getFulltext()));
        }
        logMessageTime.add(new Date(entry.getTime()));

        // The session buffer gets the raw, unescaped entry text, not the HTML forms.
        sessionBuffer.append(entry.toString()).append("\n");
      }
    }

    /**
     * convert the log result into string arrays.
     * @param logList log list according to reguest type id
     * @param sessionBuffer used to build up the content text
     * @param searchMode means breaking after 74 chars, plus time stamp size
     * @param mdcPrefixMode mark the string with hierarchical prefix
     * @return the index of the center log line entry to display
     */
    protected int fillCenteredLogOutputLists(final List<LogEntry> logList, final StringBuilder sessionBuffer,
        final boolean searchMode, final boolean mdcPrefixMode, final long centerTime,
        final LogEntryId logEntryId) {

      resetOutputLists();
      int midFoundPos = -1;
      int logLineCount = -1;
      for (final LogEntry entry : logList) {
        logLineCount++;
        // Only the first match is used as the centre. If no entry matches, -1 is returned. Without
        // an id, the first entry older than centerTime is taken, which assumes the list runs from
        // newest to oldest.
        if (midFoundPos == -1) {
          // find the line to center on: the entry with the given id, or else the first one older than centerTime
          if (logEntryId != null) {
            if (logEntryId.equals(entry.getId())) {
              midFoundPos = logLineCount;
            }
          } else {
            if (entry.getTime() < centerTime) {
              midFoundPos = logLineCount;
            }
          }
        }
        logLevelCssClasses.add(LEVELID_MAP.get(entry.getLevel()));
        logLevelHtmlCode.add(LEVEL_MAP.get(entry.getLevel()));
        if (mdcPrefixMode) {
          final String mdcPrefixStr = getLogMessageMdcPrefix(entry);
          logMessageShort.add(mdcPrefixStr + shortMessage(entry.getAbstract(), searchMode, mdcPrefixStr.length()));
          logMessageFull.add(mdcPrefixStr + normalized(entry.getFulltext()));
        } else {
          logMessageShort.add(shortMessage(entry.getAbstract(), searchMode));
          logMessageFull.add(normalized(entry.getFulltext()));
        }
        logMessageTime.add(new Date(entry.getTime()));

        sessionBuffer.append(entry.toString()).append("\n");
      }
      return midFoundPos;
    }

    /**
     * convert the log result into string arrays.
     * The first 29 characters of each message of at least that length are skipped for display; the session buffer gets the full message.
     * @param infos the LogInfo list
     * @param logLines max number of entries to use
     * @param sessionBuffer used to build up the content text
     */
    protected void fillLogListenerOutputLists(List<LogInfo> infos, final int logLines,
        final StringBuilder sessionBuffer) {
      resetOutputLists();
      int size;
      if (infos != null) {
        if (infos.size() > logLines) {
          // Only the first logLines entries are kept; subList is a view of the caller's list.
          infos = infos.subList(0, logLines);
        }
        size = infos.size();
      } else {
        size = 0;
      }
      // normalize log and build session buffer
      final StringBuilder tmpBuffer = new StringBuilder();
      for (int i = 0; i < size; i++) {
        assert infos != null;
        final LogInfo info = infos.get(i);
        String message = info.getMessage();
        // Messages of four characters or fewer produce no row at all, so the five output lists
        // stay the same length as each other but may be shorter than infos.
        if (message.length() > 4) { //NOPMD
          final String levelHtml = LEVEL_MAP.get(info.getLevel());
          // A level that has no markup in the maps falls back to its escaped log name, so every
          // row still gets both entries.
          if (levelHtml != null) {
            logLevelHtmlCode.add(levelHtml);
          } else {
            logLevelHtmlCode.add(normalized(info.getLevel().getLogName()));
          }
          final String levelIdHtml = LEVELID_MAP.get(info.getLevel());
          if (levelIdHtml != null) {
            logLevelCssClasses.add(levelIdHtml);
          } else {
            logLevelCssClasses.add(normalized(info.getLevel().getLogName()));
          }
          // Drops the first 29 characters for display only; the session buffer below still gets
          // the untouched message from info.getMessage(). A message shorter than that has no full
          // header and is shown whole, as LogInfo takes its whole first line as text then.
          message = message.length() < 29 ? message : message.substring(29);

          logMessageFull.add(normalized(message));
          logMessageShort.add(
              shortMessage(LogEntry.getAbstract(message), false));
          logMessageTime.add(new Date(info.getLogTime()));
          tmpBuffer.append(info.getMessage()).append("\n");
        }
      } // end for loop
      // The new block goes in front of what the buffer already holds, so the newest fetch always
      // sits at the top of the session text.
      sessionBuffer.insert(0, tmpBuffer.toString());
    }

    protected void putLogOutputListsInContext(final Map<String, Object> context) {
      context.put(LINES_CONTEXT, logMessageShort);
      context.put(LINESFULL_CONTEXT, logMessageFull);
      context.put(LEVELS_CONTEXT, logLevelHtmlCode);
      context.put(LEVELIDS_CONTEXT, logLevelCssClasses);
      context.put(LOG_LINE_TIMES_CONTEXT, logMessageTime);
    }

    /**
     * normalized and shortened MDC values.
     * @param logEntry one log entry
     * @return MDC prefix if found, or ""
     */
    protected String getLogMessageMdcPrefix(final LogEntry logEntry) {
      // mdc parent mark
      if (logEntry.getMdc("pID") != null) {
        final StringBuilder buffer = new StringBuilder();
        buffer.append("{");
        buffer.append("pID");
        buffer.append("=");
        buffer.append(logEntry.getMdc("pID"));
        buffer.append("} ");
        return buffer.toString();
      }
      return "";
    }

  }

}
