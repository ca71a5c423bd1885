/*
 * Serves the project administration pages: doGet checks project-admin rights and a connection,
 * then dispatches on the case-insensitive "use" parameter to one handler. Each handler fills a
 * fresh context map and renders one named template to the response writer. Store reset, session
 * kill and project refresh run only on POST; sent as GET, those values fall through to the sorted
 * project list. The ID-based handlers parse the "id" parameter into a project ID and render a
 * missing-ID page when it is absent or empty. The list and detail views share
 * getMapIdToScheduleName to show the running schedule entries of each project.
 */
package de.galbevo.firstspirit.io.servlet.admin;

import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.admin.ProjectStorage;
import de.galbevo.firstspirit.access.admin.UserStorage;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryComparator;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryControl;
import de.galbevo.firstspirit.access.schedule.ScheduleStorage;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.io.WebConnection;
import de.galbevo.firstspirit.io.servlet.admin.util.ProjectStatisticDataInfo;
import de.galbevo.firstspirit.io.servlet.admin.util.ScheduleEntryControlInfo;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.manager.UserManager;
import de.galbevo.firstspirit.server.logging.LogEntryImport;
import de.galbevo.firstspirit.server.projectmanagement.ProjectImpl;
import de.galbevo.firstspirit.server.projectmanagement.ProjectStatistic;
import de.galbevo.firstspirit.server.sessionmanagement.Session;
import de.galbevo.firstspirit.store.access.ProjectComparator;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sort and print out list of all projects in the system
 * reset of project-stores of a specified project
 * show detail information of project
 * detail informations of last Excecution
 */
public class ProjectInfoServlet extends AdminServlet {

  private static final long serialVersionUID = -131928688571890266L;

  /**
   * Time window passed to the schedule template; 48 hours gives a "from" date 48 * 60 * 60 * 1000
   * = 172,800,000 ms before the current time.
   */
  private static final int DEF_SHOW_HOURS = 48;

  // input
  private static final String PROJECT_RESET = "ProjectReset";
  private static final String KILL_PROJECT_SESSION = "KillProjectSession";
  private static final String DETAIL = "detail";
  private static final String SCHEDULE = "schedule";
  private static final String REFRESH = "refresh";
  private static final String LOG = "log";
  private static final String IDMAP = "idmap";

  // templates
  protected static final String RESET_PROJECT_ID_TEMPLATE = "ProjectInfoServletResetId";
  protected static final String RESET_PROJECT_ID_ERROR_TEMPLATE = "ProjectInfoServletResetIdError";
  protected static final String PROJECT_INFO_TEMPLATE = "ProjectInfoServlet";
  protected static final String PROJECT_DETAIL_TEMPLATE = "ProjectInfoServletDetail";
  protected static final String SHOW_PROJECT_ERROR_TEMPLATE = "ProjectInfoServletError";
  protected static final String PROJECT_SCHEDULE_TEMPLATE = "ProjectInfoServletSchedule";
  protected static final String PROJECT_REFRESH_TEMPLATE = "ProjectInfoServletRefresh";
  protected static final String PROJECT_IMPORT_LOG_TEMPLATE = "ProjectInfoServletImportLog";
  protected static final String PROJECT_IMPORT_IDMAP_TEMPLATE = "ProjectInfoServletImportIDMap";

  // context variables
  protected static final String ONLY_ACTIVE_PROJECT_CONTEXT = "onlyActive";
  protected static final String ORDER_CONTEXT = "order";
  protected static final String PROJECT_CONTEXT = "project";
  protected static final String PROJECTS_CONTEXT = "projects";
  protected static final String ID_TO_STATUS_CONTEXT = "idToStatus";
  protected static final String PROJECT_STATISTIC_CONTEXT = "projectStatistic";
  protected static final String LAST_USERS_LIST_CONTEXT = "lastUsersList";
  protected static final String STACK_TRACE_CONTEXT = "stackTrace";
  protected static final String SCHEDULE_ENTRIES_CONTEXT = "scheduleEntries";
  protected static final String LAST_EXECUTION_SCHEDULE_ENTRIES_CONTEXT = "lastExecutionScheduleEntries";
  protected static final String HOURS_CONTEXT = "hours";
  protected static final String FROM_CONTEXT = "from";
  protected static final String IMPORT_LOG_CONTEXT = "importLog";
  protected static final String IMPORT_IDMAP_CONTEXT = "idMap";
  protected static final String IMPORT_OLDIDS_CONTEXT = "oldIdList";
  protected static final String HAS_IMPORT_LOG_CONTEXT = "hasImportLog";

  /**
   * Shared instance that getMapIdToScheduleName returns when no schedule entry is running, so
   * those calls all hand out this same map object rather than a new one.
   */
  private static final Map<Long, String> EMPTY_MAP = new HashMap<Long, String>();

  public void doGet(final HttpServletRequest req, final HttpServletResponse res) throws ServletException,
      IOException {
    // When either the admin check or the connection lookup fails, this method itself renders
    // nothing and does not flush.
    if (isProjectAdmin(req, res)) {
      final WebConnection connection = getConnection(req);

      if (connection != null) {
        initHtmlResponse(res);

        final PrintWriter out = res.getWriter();

        // Parameter holen
        String use = getParameter(req, "use");

        // The state-changing actions also require a POST; a GET with "use=ProjectReset" fails this
        // test and every later one, ending at doSort.
        if ((PROJECT_RESET.equalsIgnoreCase(use)) && isPostRequest(req)) {
          doProjectReset(req, out);
        }
        else if ((KILL_PROJECT_SESSION.equalsIgnoreCase(use)) && isPostRequest(req)) {
          doKillProjectSession(req, out);
        }
        else if (DETAIL.equalsIgnoreCase(use)) {
          doDetail(req, res, out, connection);
        }
        else if (SCHEDULE.equalsIgnoreCase(use)) {
          doSchedule(req, out, connection);
        }
        else if (REFRESH.equalsIgnoreCase(use) && isPostRequest(req)) {
          doProjectRefresh(req, out, connection);
        }
        else if (LOG.equalsIgnoreCase(use)) {
          doImportLog(req, out);
        }
        else if (IDMAP.equalsIgnoreCase(use)) {
          doImportIDMap(req, out, connection);
        }
        else {
          // Default branch: a missing or unknown "use" value, and any POST-only action sent
          // without POST, renders the project list.
          doSort(req, out, connection);
        }

        // Flushed once here after whichever handler ran, so the handlers only write to the writer.
        out.flush();
      }
    }
  }

  private void doProjectRefresh(final HttpServletRequest req, final PrintWriter out, final WebConnection connection)
      throws ServletException, IOException {

    // Asks the project storage to refresh, then renders the confirmation template with an empty
    // context; exceptions are not caught here and propagate out of doGet.
    final AdminService adminService = connection.getService(AdminService.class);
    final ProjectStorage projectStorage = adminService.getProjectStorage();

    projectStorage.refreshProjects();

    final ExtendedResourceBundle bundle = getResourceBundle(req);
    final Map<String, Object> context = new HashMap<String, Object>();

    render(out, PROJECT_REFRESH_TEMPLATE, context, bundle, req);
  }

  private void doProjectReset(final HttpServletRequest req, final PrintWriter out) throws ServletException, IOException {
    // The ID is parsed with new Long, so a value such as "abc" throws NumberFormatException, which
    // the RuntimeException catch below turns into the error template showing ex.toString().
    final String idString = getParameter(req, "id");
    final ExtendedResourceBundle bundle = getResourceBundle(req);

    if ((idString != null) && (idString.length() != 0)) {
      final Map<String, Object> context = new HashMap<String, Object>();

      try {
        final long projectID = new Long(idString).longValue();

        resetProjectStores(projectID);

        render(out, RESET_PROJECT_ID_TEMPLATE, context, bundle, req);
      }
      catch (final RuntimeException ex) {
        context.put(STACK_TRACE_CONTEXT, ex.toString());

        render(out, RESET_PROJECT_ID_ERROR_TEMPLATE, context, bundle, req);
      }
    }
    else {
      renderMissingProjectId(out, bundle, req);
    }
  }

  /**
   * Logs out every session bound to the given project, then resets that project's stores and
   * renders the same success or error templates as doProjectReset.
   */
  @SuppressWarnings("deprecation")
  private void doKillProjectSession(final HttpServletRequest req, final PrintWriter out) throws ServletException,
      IOException {
    final String idString = getParameter(req, "id");
    final ExtendedResourceBundle bundle = getResourceBundle(req);

    if ((idString != null) && (idString.length() != 0)) {
      final Map<String, Object> context = new HashMap<String, Object>();

      try {
        final long projectID = new Long(idString).longValue();
        final SessionManager sessionManager = getManager(SessionManager.class);
        final List sessions = sessionManager.getSessions();

        for (final Iterator it = sessions.iterator(); it.hasNext(); ) {
          final Session session = (Session) it.next();

          // The bound check comes first, so unbound sessions are skipped before their project ID
          // is compared; each match is logged out by its session ID.
          if (session.isBoundToProject() && session.getProjectId() == projectID) {
            getManager(SessionManager.class).logout(session.getID());
          }
        }

        // Store reset runs only after the logout loop has gone through the whole session list.
        resetProjectStores(projectID);

        render(out, RESET_PROJECT_ID_TEMPLATE, context, bundle, req);
      }
      catch (final RuntimeException ex) {
        context.put(STACK_TRACE_CONTEXT, ex.toString());

        render(out, RESET_PROJECT_ID_ERROR_TEMPLATE, context, bundle, req);
      }
    }
    else {
      renderMissingProjectId(out, bundle, req);
    }
  }

  /**
   * Renders the detail page only when the connected user is an admin of the project; otherwise
   * doShowNoPermission answers. A non-numeric ID, or a project that is not a ProjectImpl, raises a
   * RuntimeException that lands in the error template.
   */
  private void doDetail(final HttpServletRequest req, final HttpServletResponse res, final PrintWriter out,
                        final WebConnection connection) throws ServletException, IOException {
    final ExtendedResourceBundle bundle = getResourceBundle(req);
    final String idString = getParameter(req, "id");

    if ((idString != null) && (idString.length() != 0)) {
      final AdminService adminService = connection.getService(AdminService.class);
      final ProjectStorage projectStorage = adminService.getProjectStorage();
      final Map<String, Object> context = new HashMap<String, Object>();

      try {
        final long projectID = new Long(idString).longValue();
        final Project project = projectStorage.getProject(projectID);

        if (project.isAdmin(connection.getUser())) {
          final ProjectManager projectManager = getManager(ProjectManager.class);
          final ProjectStatistic projectStatistic = ((ProjectImpl) project).getStatistic();
          final Map<Long, String> idToStatus = getMapIdToScheduleName(connection);
          final List lastUsers = projectStatistic.getLastUsers();
          final UserStorage userStorage = adminService.getUserStorage();
          final List<Object> lastUserList = new ArrayList<Object>();

          // Builds a list that mixes types: a positive ID that resolves becomes a User, one that
          // does not stays as its Long, and IDs of zero or below are dropped. For [5, -1, 0, 7]
          // with only user 5 known, the result is [User 5, 7L].
          for (final Iterator it = lastUsers.iterator(); it.hasNext(); ) {
            final Long userID = (Long) it.next();

            // userID < 0 -> id nicht gefunden -> nicht anzeigen
            if (userID.longValue() > 0) {
              final User user = userStorage.getUserByID(userID.longValue());

              // An ID with no matching user is kept as the raw number so the template can still
              // show it.
              if (user != null) {
                lastUserList.add(user);
              } else {
                lastUserList.add(userID);
              }
            }
          }

          // The import-log flag lets the detail template decide whether to offer the "log" view
          // for this project.
          context.put(HAS_IMPORT_LOG_CONTEXT, projectManager.hasImportLog(projectID));
          context.put(PROJECT_CONTEXT, project);
          context.put(ID_TO_STATUS_CONTEXT, idToStatus);
          // The raw statistic is wrapped by ProjectStatisticDataInfo before it reaches the
          // template.
          context.put(PROJECT_STATISTIC_CONTEXT, ProjectStatisticDataInfo.getProjectStatisticDataInfo(projectStatistic));
          context.put(LAST_USERS_LIST_CONTEXT, lastUserList);
          render(out, PROJECT_DETAIL_TEMPLATE, context, bundle, req);
        }
        else {
          doShowNoPermission(req, res);
        }
      }
      catch (final RuntimeException ex) {
        context.put(STACK_TRACE_CONTEXT, ex.toString());

        render(out, SHOW_PROJECT_ERROR_TEMPLATE, context, bundle, req);
      }
    }
    else {
      renderMissingProjectId(out, bundle, req);
    }
  }

  /**
   * Renders the schedule entries of one project in two orders. Unlike the other ID handlers there
   * is no catch block, so a non-numeric ID or a failing lookup throws out of doGet.
   */
  private void doSchedule(final HttpServletRequest req, final PrintWriter out,
                          final WebConnection connection) throws ServletException, IOException {
    final String idString = getParameter(req, "id");
    final ExtendedResourceBundle bundle = getResourceBundle(req);

    if ((idString != null) && (idString.length() != 0)) {
      final Map<String, Object> context = new HashMap<String, Object>();
      final AdminService adminService = connection.getService(AdminService.class);
      final ScheduleStorage scheduleStorage = adminService.getScheduleStorage();
      final ProjectStorage projectStorage = adminService.getProjectStorage();
      final Project project = projectStorage.getProject(new Long(idString).longValue());
      // This list is sorted in place by next execution time before the first info list is built
      // from it.
      final List<ScheduleEntry> entries = scheduleStorage.getScheduleEntries(project);

      // first sort order
      Collections.sort(entries, new ScheduleEntryComparator(ScheduleEntryComparator.NEXT_EXECUTION_TIME));

      final UserManager userManager = getManager(UserManager.class);

      context.put(SCHEDULE_ENTRIES_CONTEXT, ScheduleEntryControlInfo.ScheduleEntryInfo.getScheduleEntryInfos(entries,
          userManager));

      // set to previous execution view
      final List<ScheduleEntry> entries2 = new ArrayList<ScheduleEntry>(entries);
      // Sorting a copy leaves the original list in next-execution order; the second info list is
      // built from last-execution order.
      Collections.sort(entries2, new ScheduleEntryComparator(ScheduleEntryComparator.LAST_EXECUTION_TIME));

      context.put(LAST_EXECUTION_SCHEDULE_ENTRIES_CONTEXT, ScheduleEntryControlInfo.ScheduleEntryInfo
          .getScheduleEntryInfos(entries2, userManager));

      context.put(PROJECT_CONTEXT, project);
      context.put(HOURS_CONTEXT, DEF_SHOW_HOURS);
      // With DEF_SHOW_HOURS = 48 this is now minus 172,800,000 ms; the int product stays well
      // below Integer.MAX_VALUE, so it does not overflow.
      context.put(FROM_CONTEXT, new Date(System.currentTimeMillis() - (DEF_SHOW_HOURS) * 60 * 60 * 1000));

      render(out, PROJECT_SCHEDULE_TEMPLATE, context, bundle, req);
    }
    else {
      renderMissingProjectId(out, bundle, req);
    }
  }

  /**
   * Renders the full project list, sorted by the "order" parameter and optionally limited to
   * active projects, together with the running schedule names per project.
   */
  private void doSort(final HttpServletRequest req, final PrintWriter out, final WebConnection connection)
      throws ServletException, IOException {
    final String orderSt = getParameter(req, ORDER_CONTEXT);
    // Only the exact value "1" enables the active filter; any other value, or none, shows all
    // projects.
    final boolean active = "1".equals(req.getParameter(ONLY_ACTIVE_PROJECT_CONTEXT));

    ProjectComparator.Order order = ProjectComparator.Order.NAME;

    // A missing or empty order keeps NAME; a name that forName rejects with an exception is
    // swallowed and also keeps NAME.
    if ((orderSt != null) && (orderSt.length() > 0)) {
      try {
        order = ProjectComparator.Order.forName(orderSt);
      }
      catch (final Exception ex) {
        // unknown order name: sort by Order.NAME
      }
    }

    final AdminService adminService = connection.getService(AdminService.class);
    final ProjectStorage projectStorage = adminService.getProjectStorage();
    final List<Project> projects;

    if (active) {
      projects = getProjectList(req, Arrays.asList(projectStorage.getProjects(true)));
    }
    else {
      projects = getProjectList(req, Arrays.asList(projectStorage.getProjects()));
    }

    // The list returned by getProjectList is sorted in place with the chosen order before it goes
    // into the context.
    Collections.sort(projects, new ProjectComparator(order));

    final Map<String, Object> context = new HashMap<String, Object>();

    context.put(PROJECTS_CONTEXT, projects);

    final Map<Long, String> idToStatus = getMapIdToScheduleName(connection);

    context.put(ID_TO_STATUS_CONTEXT, idToStatus);
    context.put(ORDER_CONTEXT, order);
    // Order and filter are put back into the context so the template can keep them in its sort and
    // filter controls.
    context.put(ONLY_ACTIVE_PROJECT_CONTEXT, active);

    render(out, PROJECT_INFO_TEMPLATE, context, getResourceBundle(req), req);
  }

  /**
   * Renders the import log of one project from ProjectManager; a parse or lookup RuntimeException
   * renders the shared project error template.
   */
  private void doImportLog(final HttpServletRequest req, final PrintWriter out) throws IOException,
      ServletException {
    final ExtendedResourceBundle bundle = getResourceBundle(req);
    final String idString = getParameter(req, "id");

    if ((idString != null) && (idString.length() != 0)) {
      final Map<String, Object> context = new HashMap<String, Object>();

      try {
        // new Long is auto-unboxed to the primitive; a non-numeric ID throws NumberFormatException
        // inside the try.
        final long projectID = new Long(idString);
        final ProjectManager projectManager = getManager(ProjectManager.class);
        final List<LogEntryImport> list = projectManager.getImportLog(projectID);

        context.put(IMPORT_LOG_CONTEXT, list);
        render(out, PROJECT_IMPORT_LOG_TEMPLATE, context, bundle, req);
      }
      catch (final RuntimeException ex) {
        context.put(STACK_TRACE_CONTEXT, ex.toString());
        render(out, SHOW_PROJECT_ERROR_TEMPLATE, context, bundle, req);
      }
    }
    else {
      renderMissingProjectId(out, bundle, req);
    }
  }

  /**
   * Renders the "ImportIds" custom property of a project as a map from old IDs to new ones, with
   * the old IDs in numeric order.
   */
  private void doImportIDMap(final HttpServletRequest req, final PrintWriter out,
                             final WebConnection connection)
      throws IOException, ServletException {
    final ExtendedResourceBundle bundle = getResourceBundle(req);
    final String idString = getParameter(req, "id");

    if ((idString != null) && (idString.length() != 0)) {
      final Map<String, Object> context = new HashMap<String, Object>();

      try {
        final long projectID = new Long(idString);
        final Project project = connection.getProjectById(projectID);
        Map<String, String> idMap = project.getCustomProperties("ImportIds");
        // The session is unbound right after the property is read; the map is used only after
        // that.
        connection.unbindSession();
        // A project without the property yields an empty map, so the template gets an empty ID
        // list rather than null.
        if (idMap == null) idMap = new HashMap<String, String>();

        // Arrays.asList over the key array gives a fixed-size list that Collections.sort can still
        // reorder; it no longer follows later changes to the map.
        final List<String> oldIds = Arrays.asList(idMap.keySet().toArray(new String[idMap.size()]));

        // Sorted numerically, so "9" comes before "10"; a key that is not a number makes the
        // comparator throw NumberFormatException, which renders the error template.
        Collections.sort(oldIds, new IdMapComparator());
        context.put(IMPORT_OLDIDS_CONTEXT, oldIds);
        context.put(IMPORT_IDMAP_CONTEXT, idMap);
        render(out, PROJECT_IMPORT_IDMAP_TEMPLATE, context, bundle, req);
      }
      catch (final RuntimeException ex) {
        context.put(STACK_TRACE_CONTEXT, ex.toString());
        render(out, SHOW_PROJECT_ERROR_TEMPLATE, context, bundle, req);
      }
    }
    else {
      renderMissingProjectId(out, bundle, req);
    }
  }

  /**
   * @return Map(ProjectId, names of the running schedule entries).
   */
  private Map<Long, String> getMapIdToScheduleName(final WebConnection connection) {
    // Joins the names of the running entries per project ID with ", ", in the order
    // getRunningEntries returns them. Two running entries "A" and "B" of project 12 give {12: "A,
    // B"}. Entries without a project, or whose control reports not running, are skipped.
    final AdminService adminService = connection.getService(AdminService.class);
    final List<ScheduleEntryControl> entries = adminService.getScheduleStorage().getRunningEntries();

    if (!entries.isEmpty()) {
      final Map<Long, String> idToScheduleName = new HashMap<Long, String>();

      for (final ScheduleEntryControl scheduleEntryControl : entries) {
        final ScheduleEntry scheduleEntry = scheduleEntryControl.getScheduleEntry();
        final Project project = scheduleEntry.getProject();

        if (project != null && scheduleEntryControl.isRunning()) {
          String names = idToScheduleName.get(project.getId());

          if (names != null) {
            names = names + ", " + scheduleEntry.getName();
          }
          else {
            names = scheduleEntry.getName();
          }

          idToScheduleName.put(project.getId(), names);
        }
      }

      return idToScheduleName;
    }
    else {
      return EMPTY_MAP;
    }
  }

  /**
   * Delegates the store reset for the given project ID to the StoreManager; shared by the reset
   * and kill-session actions.
   */
  private void resetProjectStores(final long projectId) {
    getManager(StoreManager.class).resetProjectStores(projectId);
  }

  /**
   * Comparator to compare IDs as Long values and not as strings.
   */
  private static class IdMapComparator implements Comparator<String> {

    /**
     * Parses both strings as longs, so "10" vs "9" returns 1 where string order would return -1; a
     * null or non-numeric string throws NumberFormatException.
     */
    @Override
    public int compare(final String a, final String b) {
      final Long l = Long.parseLong(a);
      final Long r = Long.parseLong(b);

      if (l < r) {
        return -1;
      }
      else if (l.equals(r)) {
        return 0;
      }
      else {
        return 1;
      }
    }
  }
}
