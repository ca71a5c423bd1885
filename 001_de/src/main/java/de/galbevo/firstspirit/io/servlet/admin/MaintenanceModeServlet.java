/*
 * Serves an admin page for maintenance windows. A POST can start a schedule by id or stop a
 * running maintenance by id, and then a confirmation template is shown. Otherwise it loads all
 * maintenance schedule entries and current maintenance infos. It keeps the active entries whose
 * next run is still ahead, wraps both lists in view objects that share the bundle, manager
 * provider and one request timestamp, and renders the main template. Exceptions raised while
 * acting or collecting data are logged and lead to the error template.
 */
package de.galbevo.firstspirit.io.servlet.admin;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.io.WebConnection;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.scheduler.MaintenanceModeTaskDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleEntryDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleManager;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDTO;
import de.galbevo.firstspirit.server.sessionmanagement.MaintenanceInfo;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for showing maintenance schedules, offering the option to start a schedule that creates
 * a maintenance or - if it is already active - to stop the maintenance.
 */
public class MaintenanceModeServlet extends AdminServlet {

  private static final long serialVersionUID = 1L;

  /**
   * Each phase holds a fixed English label, a resource key for its own name and a second key for a
   * coarser heading. The four phases before ACTIVE share the same "in preparation" heading key.
   */
  static enum StateInfo {

    INACTIVE("Inactive", "fs-resource.fs.server.maintenance.state.Inactive", "fs-resource.fs.server.maintenance.state.InPreparation"),
    WARNING("Warning", "fs-resource.fs.server.maintenance.state.Warning", "fs-resource.fs.server.maintenance.state.InPreparation"),
    SESSION_WARNING("End sessions warning", "fs-resource.fs.server.maintenance.state.SessionWarning", "fs-resource.fs.server.maintenance.state.InPreparation"),
    REFUSE_SESSIONS("Refuse sessions", "fs-resource.fs.server.maintenance.state.RefuseSession", "fs-resource.fs.server.maintenance.state.InPreparation"),
    ACTIVE("Active", "fs-resource.fs.server.maintenance.state.Maintenance", "fs-resource.fs.server.maintenance.state.Active"),
    ENDED("Ended", "fs-resource.fs.server.maintenance.state.Ended", "fs-resource.fs.server.maintenance.state.Ended");

    private final String _info;
    private final String _resourceKey;
    private final String _activeResourceKey;

    private StateInfo(final String info, final String resourceKey, final String activeResourceKey) {
      _info = info;
      _resourceKey = resourceKey;
      _activeResourceKey = activeResourceKey;
    }

    /**
     * Uses the localized text when a bundle is given and falls back to the fixed label otherwise,
     * e.g. WARNING with a null bundle yields "Warning".
     */
    String get(final ExtendedResourceBundle bundle) {
      if (bundle != null) {
        return bundle.getString(_resourceKey);
      }
      return _info;
    }

    /**
     * Without a bundle this returns an empty string, so getState would then produce
     * "<b></b></br>Inactive" for the default phase.
     */
    String getActiveInfo(final ExtendedResourceBundle bundle) {
      if (bundle != null) {
        return bundle.getString(_activeResourceKey);
      }
      return "";
    }
  }

  /**
   * Passed to Logging.logError as the category under which servlet errors are recorded.
   */
  private static final Class<?> LOGGER = MaintenanceModeServlet.class;

  /**
   * the 'use' parameter
   */
  public static final String USE_PARAM = "use";

  /**
   * the 'scheduleId' parameter
   */
  public static final String SCHEDULE_ID_PARAM = "scheduleId";

  /**
   * the 'maintenanceId' parameter
   */
  public static final String MAINTENANCE_ID_PARAM = "maintenanceId";

  /**
   * start schedule command
   */
  public static final String START_SCHEDULE = "startSchedule";

  /**
   * stop maintenance command
   */
  public static final String STOP_MAINTENANCE = "stopMaintenance";

  /**
   * servlet template
   */
  protected static final String MAIN_TEMPLATE = "MaintenanceServlet";

  /**
   * servlet template
   */
  protected static final String START_TEMPLATE = "MaintenanceStart";

  /**
   * servlet template
   */
  protected static final String STOP_TEMPLATE = "MaintenanceStop";

  /**
   * servlet template
   */
  protected static final String ERROR_TEMPLATE = "MaintenanceError";

  /**
   * template context
   */
  protected static final String MAINTENANCE_ENTRIES_CONTEXT = "maintenanceEntries";

  /**
   * template context
   */
  protected static final String MAINTENANCE_INFOS_CONTEXT = "maintenanceInfos";

  /**
   * template context
   */
  protected static final String SCHEDULE_INFOS_CONTEXT = "scheduleInfos";


  /**
   * @see AdminServlet#doGet(HttpServletRequest, HttpServletResponse)
   */
  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // GET runs the same code, but both actions also require isPostRequest, so a GET only ever
    // renders the overview list or the error page.
    doPost(request, response);
  }

  /**
   * @see AdminServlet#doPost(HttpServletRequest, HttpServletResponse)
   */
  @Override
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // Without a connection nothing is rendered and the response body stays empty.
    final WebConnection con = this.getConnection(request);
    if (con != null) {
      final ExtendedResourceBundle bundle = this.getResourceBundle(request);
      final Map<String, Object> context = new HashMap<String, Object>();
      initHtmlResponse(response);
      final PrintWriter out = response.getWriter();
      final String use = this.getParameter(request, USE_PARAM);
      String template = null;
      try {
        // start schedule?
        if (START_SCHEDULE.equals(use) && this.isPostRequest(request)) {
          final String scheduleIdParam = this.getParameter(request, SCHEDULE_ID_PARAM);
          if (scheduleIdParam != null) {
            // A non-numeric id throws NumberFormatException, a RuntimeException that the first
            // catch turns into the error template.
            final long scheduleId = Long.parseLong(scheduleIdParam);
            this.getScheduleManager().start(scheduleId);
            template = START_TEMPLATE;
          }
        }
        // This is a separate if rather than else-if, but use can equal only one constant, so at
        // most one action runs per request.
        if (STOP_MAINTENANCE.equals(use) && this.isPostRequest(request)) {
          final String maintenanceIdParam = this.getParameter(request, MAINTENANCE_ID_PARAM);
          if (maintenanceIdParam != null) {
            final long maintenanceId = Long.parseLong(maintenanceIdParam);
            this.getSessionManager().stopMaintenance(maintenanceId);
            template = STOP_TEMPLATE;
          }
        }

        // A successful action leaves a confirmation template set, so the list is only built when
        // no action ran.
        if (template == null) {
          // get a list of maintenance entries of all schedules
          final List<ScheduleEntryDTO> maintenanceEntries = this.getScheduleManager().getMaintenanceEntries();
          final List<ScheduleEntryDTO> plannedEntries = new ArrayList<ScheduleEntryDTO>();
          // One timestamp is taken for the whole request, so the filter below and every wrapper
          // agree on what "now" is.
          final long currentTime = System.currentTimeMillis();
          for (final ScheduleEntryDTO entry : maintenanceEntries) {
            if (entry.isActive()) {
              final Date nextTime = entry.getNextExecutionTime();
              // An active entry due at now plus five minutes is kept. One whose next run has
              // already passed, or that has no next run, is dropped.
              if (nextTime != null && nextTime.getTime() >= currentTime) {
                plannedEntries.add(entry);
              }
            }
          }
          final ExtendedResourceBundle resourceBundle = this.getResourceBundle(request);
          // The full entry list goes into the context, while only the filtered planned entries are
          // wrapped for the schedule table.
          context.put(MAINTENANCE_ENTRIES_CONTEXT, maintenanceEntries);
          context.put(MAINTENANCE_INFOS_CONTEXT, this.wrapMaintenanceInfos(this.getSessionManager().getMaintenanceInfos(), resourceBundle, currentTime));
          context.put(SCHEDULE_INFOS_CONTEXT, this.wrapScheduleEntries(plannedEntries, resourceBundle, currentTime));
          template = MAIN_TEMPLATE;
        }
      }
      catch (RuntimeException ex) {
        Logging.logError("Maintenance servlet error - " + ex, ex, LOGGER);
        // Only the exception's toString goes to the template under "stackTrace"; the full trace
        // reaches the log alone.
        context.put("stackTrace", ex.toString());
        template = ERROR_TEMPLATE;
      }
      catch (Exception ex) {
        Logging.logError("Maintenance servlet error - " + ex, ex, LOGGER);
        context.put("stackTrace", ex.toString());
        template = ERROR_TEMPLATE;
      }

      // Rendering happens after the try, so exceptions thrown while the template calls wrapper
      // getters are not turned into the error template here.
      render(out, template, context, bundle, request);
      out.flush();
    }
  }

  private SessionManager getSessionManager() {
    return getManager(SessionManager.class);
  }

  private ScheduleManager getScheduleManager() {
    return getManager(ScheduleManager.class);
  }

  /**
   * Each wrapper's constructor throws IllegalStateException for an entry without a maintenance
   * task, which aborts the whole list and shows the error template.
   */
  List<ScheduleEntryWrapper> wrapScheduleEntries(final List<ScheduleEntryDTO> infos, final ExtendedResourceBundle resourceBundle, final long time) throws ServletException {
    final List<ScheduleEntryWrapper> result = new ArrayList<ScheduleEntryWrapper>(infos.size());
    for (final ScheduleEntryDTO info : infos) {
      result.add(new ScheduleEntryWrapper(info, this.getManagerProvider(), resourceBundle, time));
    }
    return result;
  }

  List<MaintenanceInfoWrapper> wrapMaintenanceInfos(final List<MaintenanceInfo> infos, final ExtendedResourceBundle resourceBundle, final long time) throws ServletException {
    final List<MaintenanceInfoWrapper> result = new ArrayList<MaintenanceInfoWrapper>(infos.size());
    // The provider is fetched once and shared by all wrappers built in this call.
    final ManagerProvider managerProvider = this.getManagerProvider();
    for (final MaintenanceInfo info : infos) {
      result.add(new MaintenanceInfoWrapper(info, managerProvider, resourceBundle, time));
    }
    return result;
  }

  static String formatTime(final long time, final Locale locale) {
    // Formats the epoch milliseconds as medium-style date and time in the given locale, creating a
    // new formatter on each call.
    return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale).format(new Date(time));
  }

  /**
   * Below one minute the value is rounded seconds, otherwise rounded minutes. For example, 45400
   * ms gives 45 seconds, 59600 ms rounds to 60 seconds, and 90000 ms gives 1.5, which rounds to 2
   * minutes. Longer spans stay in minutes, e.g. 7200000 ms is 120 minutes. The bundle must not be
   * null, and negative durations take the seconds branch.
   */
  static String formatDuration(final long duration, final ExtendedResourceBundle bundle) {
    double time = duration / 1000D;
    if (time < 60D) {
      return Math.round(time) + " " + bundle.getString("fs.webmon.MaintenanceModeServlet.Seconds");
    }
    time /= 60;
    return Math.round(time) + " " + bundle.getString("fs.webmon.MaintenanceModeServlet.Minutes");
  }

  /**
   * Display view of a planned schedule entry for the template. The phase times of its task are
   * offsets from the entry's next execution time.
   */
  public static class ScheduleEntryWrapper {
    private final ScheduleEntryDTO _entry;
    private final ManagerProvider _managerProvider;
    private final ExtendedResourceBundle _bundle;
    private final long _time;
    private final MaintenanceModeTaskDTO _task;

    ScheduleEntryWrapper(final ScheduleEntryDTO entry, final ManagerProvider managerProvider, final ExtendedResourceBundle bundle, final long time) {
      _entry = entry;
      _managerProvider = managerProvider;
      _bundle = bundle;
      _time = time;
      MaintenanceModeTaskDTO maintenanceTask = null;
      // The first maintenance mode task among the entry's tasks is used, and any later ones are
      // ignored.
      for (final ScheduleTaskDTO task : _entry.getTasks()) {
        if (task instanceof MaintenanceModeTaskDTO) {
          maintenanceTask = (MaintenanceModeTaskDTO) task;
          break;
        }
      }
      if (maintenanceTask == null) {
        throw new IllegalStateException("Schedule entry '" + _entry.getName() + "' (ID: " + entry.getId() + ") has no maintenance mode task!");
      }
      _task = maintenanceTask;
    }

    public String getSchedule() {
      return StringUtil.normalize(_entry.getName());
    }

    public String getProjects() {
      final List<Long> maintenanceProjects = _task.getMaintenanceProjects();
      // Server-wide maintenance, or a missing or empty project list, is shown as "All" instead of
      // listing projects.
      if (_task.isServerMaintenance() || maintenanceProjects == null || maintenanceProjects.isEmpty()) {
        return _bundle.getString("fs.webmon.MaintenanceModeServlet.All");
      }
      final ProjectManager projectManager = _managerProvider.getManager(ProjectManager.class);
      final List<String> projects = new ArrayList<String>();
      for (final Long id : maintenanceProjects) {
        final ProjectDTO project = projectManager.getProject(id);
        // Project ids that no longer resolve to a project are skipped silently; the remaining
        // names are joined with HTML line breaks.
        if (project != null) {
          projects.add(StringUtil.normalize(project.getName()) + " (ID: " + project.getID() + ')');
        }
      }
      return StringUtil.implode(projects, "</br>");
    }

    public String getNextStep() {
      final Date scheduleTime = _entry.getNextExecutionTime();
      if (scheduleTime != null) {
        // The five offsets are passed in phase order (message, session warning, refuse sessions,
        // maintenance start, estimated end), so index 0 to 4 of the result follow that order.
        final long[] times = MaintenanceInfo.convertRelativeTimes(scheduleTime.getTime(),
            new long[] { _task.getMessageTime(), _task.getSessionWarningTime(), _task.getRefuseSessionTime(), _task.getMaintenanceStartTime(), _task.getEstimatedEndTime() });
        // The first converted time still after the request time decides the next step. The text
        // shown is that phase's label plus the schedule time added to the raw offset. Maintenance
        // start is labelled ACTIVE and estimated end is labelled ENDED. If no step lies ahead, an
        // empty string is returned.
        if (times[0] > _time) {
          return StateInfo.WARNING.get(_bundle) + "</br>" + formatTime(scheduleTime.getTime() + _task.getMessageTime(), _bundle.getLocale());
        }
        if (times[1] > _time) {
          return StateInfo.SESSION_WARNING.get(_bundle) + "</br>" + formatTime(scheduleTime.getTime() + _task.getSessionWarningTime(), _bundle.getLocale());
        }
        if (times[2] > _time) {
          return StateInfo.REFUSE_SESSIONS.get(_bundle) + "</br>" + formatTime(scheduleTime.getTime() + _task.getRefuseSessionTime(), _bundle.getLocale());
        }
        if (times[3] > _time) {
          return StateInfo.ACTIVE.get(_bundle) + "</br>" + formatTime(scheduleTime.getTime() + _task.getMaintenanceStartTime(), _bundle.getLocale());
        }
        if (times[4] > _time) {
          return StateInfo.ENDED.get(_bundle) + "</br>" + formatTime(scheduleTime.getTime() + _task.getEstimatedEndTime(), _bundle.getLocale());
        }
      }
      return "";
    }

    public String getPeriod() {
      final Date scheduleTime = _entry.getNextExecutionTime();
      if (scheduleTime != null) {
        final long[] times = MaintenanceInfo.convertRelativeTimes(scheduleTime.getTime(),
            new long[] { _task.getMessageTime(), _task.getSessionWarningTime(), _task.getRefuseSessionTime(), _task.getMaintenanceStartTime(), _task.getEstimatedEndTime() });
        // The length shown is the estimated end minus the start as returned by the conversion, and
        // the period starts at the converted start time.
        final long duration = times[4] - times[3];
        return formatTime(times[3], _bundle.getLocale()) + "</br>" + _bundle.getString("fs.webmon.MaintenanceModeServlet.Duration") + ": " + formatDuration(duration, _bundle);
      }
      return "";
    }
  }

  /**
   * Display view of an existing maintenance whose phase times are absolute timestamps, judged
   * against the shared request time.
   */
  public static class MaintenanceInfoWrapper {
    private final MaintenanceInfo _info;
    private final ManagerProvider _managerProvider;
    private final ExtendedResourceBundle _bundle;
    private final long _time;

    MaintenanceInfoWrapper(final MaintenanceInfo info, final ManagerProvider managerProvider, final ExtendedResourceBundle bundle, final long time) {
      _info = info;
      _managerProvider = managerProvider;
      _bundle = bundle;
      _time = time;
    }

    public long getId() {
      return _info.getId();
    }

    public String getSchedule() {
      final long entryId = _info.getScheduleEntryId();
      // -1 marks a maintenance not tied to a schedule entry; both that case and an entry that can
      // no longer be found give an empty name.
      if (entryId != -1L) {
        final ScheduleManager em = _managerProvider.getManager(ScheduleManager.class);
        final ScheduleEntryDTO entry = em.getScheduleEntry(entryId);
        if (entry != null) {
          return StringUtil.normalize(entry.getName());
        }
      }
      return "";
    }

    /**
     * Phases are tested from the latest to the earliest, so the most advanced phase already
     * reached wins, and INACTIVE is the default.
     */
    public String getState() {
      String activeInfo = StateInfo.INACTIVE.getActiveInfo(_bundle);
      String description = StateInfo.INACTIVE.get(_bundle);
      if (_info.isMaintenanceEnded(_time)) {
        activeInfo = StateInfo.ENDED.getActiveInfo(_bundle);
        description = StateInfo.ENDED.get(_bundle);
      } else if (_info.isMaintenanceActive(_time)) {
        activeInfo = StateInfo.ACTIVE.getActiveInfo(_bundle);
        description = StateInfo.ACTIVE.get(_bundle);
      } else if (_info.isSessionCreationInactive(_time)) {
        activeInfo = StateInfo.REFUSE_SESSIONS.getActiveInfo(_bundle);
        description = StateInfo.REFUSE_SESSIONS.get(_bundle);
      } else if (_info.isSessionWarningMessageActive(_time)) {
        activeInfo = StateInfo.SESSION_WARNING.getActiveInfo(_bundle);
        description = StateInfo.SESSION_WARNING.get(_bundle);
      } else if (_info.isWarningMessageActive(_time)) {
        activeInfo = StateInfo.WARNING.getActiveInfo(_bundle);
        description = StateInfo.WARNING.get(_bundle);
      }
      // Some phases use the same key for both texts, e.g. ENDED, and then the text is printed once
      // in bold. Otherwise the bold heading comes first, followed by a line break and the specific
      // phase, e.g. the "in preparation" heading over "Warning".
      if (activeInfo.equals(description)) {
        return "<b>" + activeInfo + "</b>";
      }
      return "<b>" + activeInfo + "</b></br>" + description;
    }

    public String getProjects() {
      // An empty project id list means the maintenance applies to all projects.
      if (_info.getProjectIds().isEmpty()) {
        return _bundle.getString("fs.webmon.MaintenanceModeServlet.All");
      }
      final ProjectManager projectManager = _managerProvider.getManager(ProjectManager.class);
      final List<String> projects = new ArrayList<String>();
      for (final Long id : _info.getProjectIds()) {
        final ProjectDTO project = projectManager.getProject(id);
        if (project != null) {
          projects.add(StringUtil.normalize(project.getName()) + " (ID: " + project.getID() + ')');
        }
      }
      return StringUtil.implode(projects, "</br>");
    }

    public String getNextStep() {
      // The three early phases count only when their time is positive, so a zero time skips that
      // phase. Start and estimated end have no such guard.
      if (_info.getWarningTime() > 0 && _info.getWarningTime() > _time) {
        return StateInfo.WARNING.get(_bundle) + "</br>" + formatTime(_info.getWarningTime(), _bundle.getLocale());
      }
      if (_info.getSessionWarningTime() > 0 && _info.getSessionWarningTime() > _time) {
        return StateInfo.SESSION_WARNING.get(_bundle) + "</br>" + formatTime(_info.getSessionWarningTime(), _bundle.getLocale());
      }
      if (_info.getRefuseSessionTime() > 0 && _info.getRefuseSessionTime() > _time) {
        return StateInfo.REFUSE_SESSIONS.get(_bundle) + "</br>" + formatTime(_info.getRefuseSessionTime(), _bundle.getLocale());
      }
      if (_info.getStartTime() > _time) {
        return StateInfo.ACTIVE.get(_bundle) + "</br>" + formatTime(_info.getStartTime(), _bundle.getLocale());
      }
      if (_info.getEstimatedEndTime() > _time) {
        return StateInfo.ENDED.get(_bundle) + "</br>" + formatTime(_info.getEstimatedEndTime(), _bundle.getLocale());
      }
      return "";
    }

    public String getPeriod() {
      // The duration is the estimated end minus the start, so an estimated end before the start
      // gives a negative value, which formatDuration shows as rounded seconds.
      final long duration = _info.getEstimatedEndTime() - _info.getStartTime();
      return formatTime(_info.getStartTime(), _bundle.getLocale()) + "</br>" + _bundle.getString("fs.webmon.MaintenanceModeServlet.Duration") + ": " + formatDuration(duration, _bundle);
    }
  }
}
