/*
 * Builds the server administration status pages. doGet only proceeds when the caller passes the
 * project-admin check and has a connection, then picks one of six handlers by the "use" request
 * parameter. Each handler gathers figures from AdminService, the managers and JMX attributes, puts
 * them into a context map under the *_CONTEXT keys, and renders the matching *_TEMPLATE. doSystem
 * also stores plain-text summaries in the session's last-request data under LREQ_TYPE_ID.
 * doDeployment can stop a running schedule entry before it lists entries.
 */
package de.galbevo.firstspirit.io.servlet.admin;

import de.galbevo.common.StringUtil;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.admin.ProjectStorage;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryControl;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryControlComparator;
import de.galbevo.firstspirit.access.schedule.ScheduleStorage;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.io.WebConnection;
import de.galbevo.firstspirit.common.CMSException;
import de.galbevo.firstspirit.io.servlet.admin.util.LoadInfo;
import de.galbevo.firstspirit.io.servlet.admin.util.ScheduleEntryControlInfo;
import de.galbevo.firstspirit.io.servlet.admin.util.SessionManagerInfo;
import de.galbevo.firstspirit.io.servlet.admin.util.SystemInfo;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.manager.UserManager;
import de.galbevo.firstspirit.store.access.ProjectComparator;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.openmbean.CompositeData;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Shows some console statistics for the server and projects.
 */
public class InfoServlet extends AdminServlet {

  private static final long serialVersionUID = -8473820471940302274L;

  /**
   * Value written to the "lastRequestedDataType" session attribute by doSystem; also the key under
   * which the text summaries are read and saved.
   */
  private static final String LREQ_TYPE_ID = "statusInfo";
  /**
   * Key in the last-request data map for the "Hostname=...", "Version=..." summary built in
   * doSystem; LOAD_INFO_TXT and SYSTEM_CONF_TXT hold the load figures and, for admin users only,
   * the system configuration.
   */
  private static final String SYSTEM_INFO_TXT = "systemInfo.txt";
  private static final String LOAD_INFO_TXT = "loadInfo.txt";
  private static final String SYSTEM_CONF_TXT = "systemConf.txt";

  // 24 hours
  private static final long MILLIS_24H = 24 * 60 * 60 * 1000L;

  /** This constant represents the "use" value for the request parameter. */
  private static final String SYSTEM = "system";
  /**
   * Values of the "use" parameter that doGet compares against; a missing or unmatched value
   * renders nothing.
   */
  private static final String LOAD = "load";
  private static final String WATCH_DOG = "watchdog";
  protected static final String ACTIVE_PROJECTS = "projects";
  protected static final String BROKER_AGENT = "brokerAgent";
  private static final String DEPLOYMENT = "deployment";
  private static final String TIME_SCHEDULE = "schedule";

  /**
   * This template contains the HTML document, which is delivered back to the client, when the servlet is doing a
   * "load" request.
   */
  protected static final String LOADINFO_TEMPLATE = "InfoServletLoad";

  /**
   * This template contains the HTML document, which is delivered back to the client, when the servlet is doing a
   * "system" request.
   */
  protected static final String SYSTEMINFO_TEMPLATE = "InfoServletSystem";

  /**
   * This template contains the HTML document, which is delivered back to the client, when the servlet is doing a
   * "watchdog" request.
   */
  protected static final String WATCH_DOG_TEMPLATE = "InfoServletWatchDog";

  /**
   * This template contains the HTML document, which is delivered back to the client, when the servlet receives a
   * "projects" request.
   */
  protected static final String ACTIVE_PROJECTS_TEMPLATE = "InfoServletActiveProjects";

  /**
   * This template contains the HTML document, which is delivered back to the client, when the servlet is doing a
   * "deployment" request.
   */
  protected static final String DEPLOYMENT_TEMPLATE = "InfoServletDeployment";

  /**
   * This template contains the HTML document, which is delivered back to the client, when the servlet is doing a
   * "schedule" request.
   */
  protected static final String TIME_SCHEDULE_TEMPLATE = "InfoServletTimeSchedule";

  /**
   * Keys under which the handlers put their data into the template context, so templates must read
   * these exact names.
   */
  protected static final String LOADINFO_CONTEXT = "loadInfo";
  protected static final String SYSTEMINFO_CONTEXT = "systemInfo";
  protected static final String SERVER_STATUS_CONTEXT = "serverStatus";
  protected static final String PROJECTS_CONTEXT = "projects";
  protected static final String SCHEDULEHISTORY_CONTEXT = "scheduleHistory";
  protected static final String RUNNING_SCHEDULES_CONTEXT = "runningSchedules";
  protected static final String RUNNING_INTERVAL_CONTEXT = "runningInterval";
  protected static final String SESSIONMANAGER_CONTEXT = "sessionManager";
  protected static final String FROMDATE_CONTEXT = "fromDate";
  protected static final String TODATE_CONTEXT = "toDate";

  /**
   * Handles a GET request.
   *
   * @see AdminServlet#doGet(HttpServletRequest, HttpServletResponse)
   */
  @Override
  @SuppressWarnings("unchecked")
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // When the check fails, or the connection below is null, nothing is initialised or written
    // here.
    if (isProjectAdmin(req, res)) {
      WebConnection connection = getConnection(req);
      try {
        if (connection != null) {
          initHtmlResponse(res);
          PrintWriter out = res.getWriter();
          // Compared with equals on the constant side, so a missing parameter simply matches no
          // branch.
          String use = getParameter(req, "use");
          ExtendedResourceBundle bundle = getResourceBundle(req);

          if (SYSTEM.equals(use)) {
            doSystem(req, out, connection, bundle);
          } else if (LOAD.equals(use)) {
            doLoad(req, out, connection, bundle);
          } else if (WATCH_DOG.equals(use)) {
            doWatchDog(out, req);
          } else if (ACTIVE_PROJECTS.equals(use)) {
            doProjects(req, out, connection, bundle);
          }  else if (DEPLOYMENT.equals(use)) {
            doDeployment(req, out, connection, bundle);
          } else if (TIME_SCHEDULE.equals(use)) {
            doSchedule(req, out, connection, bundle);
          }
          // Runs for unmatched "use" values too, flushing an empty body.
          out.flush();
        }
      } catch (CMSException e) {
        // Only CMSException is wrapped; IOException and ServletException from the handlers
        // propagate unchanged.
        throw new ServletException(e);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private void doSystem(HttpServletRequest req, Writer out, WebConnection connection, ExtendedResourceBundle bundle) throws CMSException, IOException, ServletException {
    // All project, user and schedule counts below come from this service; ServerManager supplies
    // version, license and path details.
    AdminService adminService = connection.getService(AdminService.class);

    SystemInfo info = new SystemInfo();
    info.setServerHostname(connection.getServerConnection().getServerHostname());

    // get server manager to retrieve server information
    ServerManager serverManager = getManager(ServerManager.class);

    info.setVersion(serverManager.getDisplayServerVersionString());
    info.setLicensee(serverManager.getLicenseUser());
    info.setMaxProjects(adminService.getProjectStorage().getMaxProjects());
    // Passing true counts installed projects; the same storage is queried with false for the
    // inactive count further down.
    info.setInstalledProjects(adminService.getProjectStorage().getProjects(true).length);

    // number of users, one less than the stored users
    info.setNumberOfUsers(adminService.getUserStorage().getUsers().size() - 1);
    // The license session limit from SessionManager is reported as the maximum number of users.
    Integer maxUsers = getManager(SessionManager.class).getLicenseMaxSessions();
    info.setMaxUsers(maxUsers);

    Date expiredDate = serverManager.getLicenseExpirationDate();
    info.setExpiredDate(expiredDate);

    // The Runtime MXBean's StartTime is milliseconds since the epoch, so it converts directly to a
    // Date; the cast assumes the attribute arrives as a Long.
    Date serverStartTime = new Date((Long) adminService.getServerInfo("java.lang:type=Runtime", "StartTime", false));
    info.setServerStartTime(serverStartTime);

    info.setServerPath(serverManager.getProperty("cmsroot"));
    info.setJavaPath(serverManager.getSystemProperty("java.home"));
    info.setJavaVersion(serverManager.getSystemProperty("java.runtime.version"));

    info.setWrapperVersion(serverManager.getWrapperVersion());
    info.setWrapped(serverManager.isWrapped());
    info.setWrapperVersionValid(serverManager.isWrapperVersionValid());

    info.setHttpPort(req.getServerPort());

    // Socket port comes from the server's NIOSocketServer MBean, while the HTTP port is the one
    // this request arrived on.
    info.setSocketPort((Integer) adminService.getServerInfo("de.galbevo.firstspirit.manager:type=NIOSocketServer", "Port", true));
    info.setIP(getConnection(req).getServerConnection().getServerAddress());

    info.setInactiveProjects(adminService.getProjectStorage().getProjects(false).length);

    // True only when the property equals exactly 1; any other value counts as an external
    // application server.
    info.setApplicationServerIntern(serverManager.getIntProperty("INTERNAL_SERVLET_ENGINE") == 1);

    //save last requested data
    req.getSession().setAttribute("lastRequestedDataType", LREQ_TYPE_ID);
    // Fetches the map saved earlier for this type, or starts from an empty HashMap, so the entries
    // put below replace older values under the same keys.
    Map<String, Object> data = getLastRequestDataValue(req, LREQ_TYPE_ID, Map.class, new HashMap<String, Object>());

    StringBuilder buffer = new StringBuilder();
    buffer.append("Hostname=" + info.getServerHostname());
    buffer.append("\nVersion=" + info.getVersion());
    buffer.append("\nServerPath=" + info.getServerPath());
    buffer.append("\nIP=" + info.getIP());
    buffer.append("\nHTTP-Port=" + info.getHttpPort());
    buffer.append("\nSocket-Port=" + info.getSocketPort());
    buffer.append("\nInternalServletEngine=" + info.isApplicationServerIntern());
    buffer.append("\nLicenseUser=" + info.getLicensee());
    buffer.append("\nLicenseMaxSessions=" + info.getMaxUsers());
    buffer.append("\nLicenseExpireDate=" + info.getExpiredDate());
    buffer.append("\nUpTime=" + info.getServerUptime());
    buffer.append("\nJavaVersion=" + info.getJavaVersion());
    if (info.isWrapped()) {
      // The wrapper line appears only when the server runs wrapped, with " (outdated!)" added when
      // the version check fails.
      buffer.append("\nWrapperVersion=" + info.getWrapperVersion() + (!info.isWrapperVersionValid() ? " (outdated!)" : ""));
    }
    buffer.append("\nJavaPath=" + info.getJavaPath());
    buffer.append("\nProjectCount=" + info.getInstalledProjects());
    buffer.append("\nUserCount=" + info.getNumberOfUsers());
    data.put(SYSTEM_INFO_TXT, buffer.toString());

    // Clears the builder so the same instance can collect the load summary next.
    buffer.delete(0, buffer.length());

    // Reuses the same load and memory helpers as doLoad, so the text summary matches what the load
    // page shows.
    LoadInfo loadInfo = getLoadInfo(req, connection);
    SystemInfo systemInfo = getLoadSystemInfo(connection);

    buffer.append("ActiveProjects=" + loadInfo.getActiveProjects());
    buffer.append("\nActiveUsers=" + loadInfo.getActiveUsers());
    buffer.append("\nActiveSessions=" + loadInfo.getActiveSessions());
    buffer.append("\nPreviewCalculations=" + loadInfo.getPreview());
    buffer.append("\nGeneratingProjects=" + loadInfo.getGeneratingProjects());
    buffer.append("\nRunningSchedules=" + loadInfo.getRunningScheduleEntries());
    buffer.append("\nCPU-Load=" + loadInfo.getCpu() + "%");
    buffer.append("\nRunningThreads=" + loadInfo.getRunningThreads());
    // Free disk bytes are turned into a readable size with a unit chosen by magnitude.
    buffer.append("\nFreeHDSpace=" + StringUtil.getHumanReadableSize(loadInfo.getFreeHDSpace(), StringUtil.SizeUnit.DYNAMIC, true));
    buffer.append("\nMemory-Load=" + systemInfo.getMemoryLoad() + "%");
    buffer.append("\nMemory-Free=" + systemInfo.getMemoryFreeFormatted());
    buffer.append("\nMemory-Total=" + systemInfo.getMemoryTotalFormatted());
    buffer.append("\nMemory-Max=" + systemInfo.getMemoryMaxFormatted());
    data.put(LOAD_INFO_TXT, buffer.toString());

    // The system configuration text is added only for admin users; other callers get just the two
    // summaries.
    if (connection.getUser().isAdmin()) {
      ServerManager serverMgr = connection.getManager(ServerManager.class);
      List<Pair<String, Object>> properties = serverMgr.getSystemProperties();
      StringBuilder systemConfigBuilder = SystemConfigurationServlet.getSystemConfiguration(SystemConfigurationServlet.getSystemInfo(connection), properties);
      data.put(SYSTEM_CONF_TXT, systemConfigBuilder.toString());
    }
    // Writes the updated map back so later requests can retrieve these summaries.
    saveLastRequestProperties(req, data, LREQ_TYPE_ID);

    Map<String, Object> context = new HashMap<String, Object>();
    context.put(SYSTEMINFO_CONTEXT, info);

    render(out, SYSTEMINFO_TEMPLATE, context, bundle, req);
  }

  /**
   * Combines SessionManager MBean counters, JVM threading and heap figures, the running schedule
   * count and free disk space into one LoadInfo snapshot.
   */
  private LoadInfo getLoadInfo(HttpServletRequest req, WebConnection connection) throws CMSException {
    LoadInfo loadInfo = new LoadInfo();
    AdminService adminService = connection.getService(AdminService.class);
    loadInfo.setActiveProjects((Integer) adminService.getServerInfo("de.galbevo.firstspirit.manager:type=SessionManager", "ActiveProjectsCount", true));
    loadInfo.setActiveUsers((Integer) adminService.getServerInfo("de.galbevo.firstspirit.manager:type=SessionManager", "ActiveUsersCount", true));
    loadInfo.setGeneratingProjects(getCountOfGeneratingProjects(adminService));
    loadInfo.setActiveSessions((Integer) adminService.getServerInfo("de.galbevo.firstspirit.manager:type=SessionManager", "LicenseSessionCount", true));
    loadInfo.setCpu(getCPULoad());
    // Heap usage is read here and again in getLoadSystemInfo, so the two objects hold separate
    // readings that can differ slightly.
    CompositeData mem = (CompositeData) adminService.getServerInfo("java.lang:type=Memory", "HeapMemoryUsage", false);
    long used = (Long) mem.get("used");
    long max = (Long) mem.get("max");
    loadInfo.setMaxMemory(max);
    loadInfo.setRunningThreads((Integer) adminService.getServerInfo("java.lang:type=Threading", "ThreadCount", false));
    loadInfo.setPreview(0); // preview calculations are not counted
    // Counts every entry the schedule storage reports as running, without filtering on isRunning
    // as doDeployment does.
    loadInfo.setRunningScheduleEntries(adminService.getScheduleStorage().getRunningEntries().size());
    loadInfo.setUsedMem(used);
    loadInfo
        .setFreeHDSpace(getFreeSpaceBytes());
    return loadInfo;
  }

  private long getFreeSpaceBytes() {
    // Asks the ServerManager from the manager provider rather than through the connection.
    return getManagerProvider().getManager(ServerManager.class).getFreeHDSpace();
  }

  /**
   * Derives the memory figures from one heap reading: load in percent, max, free as max minus
   * used, and used as the total.
   */
  private SystemInfo getLoadSystemInfo(WebConnection connection) {
    AdminService adminService = connection.getService(AdminService.class);
    CompositeData mem = (CompositeData) adminService.getServerInfo("java.lang:type=Memory", "HeapMemoryUsage", false);
    long used = (Long) mem.get("used");
    long max = (Long) mem.get("max");
    SystemInfo systemInfo = new SystemInfo();
    Date expiredDate = getManager(ServerManager.class).getLicenseExpirationDate();
    systemInfo.setExpiredDate(expiredDate);
    // Integer percentage of max, e.g. 512 MB used of 2048 MB max gives 51200 / 2048 = 25, then
    // narrowed to a byte.
    systemInfo.setMemoryLoad((byte) (int) (used * 100 / max));
    systemInfo.setMemoryMax(max);
    systemInfo.setMemoryFree(max - used);
    systemInfo.setMemoryTotal(used);
    return systemInfo;
  }

  /**
   * Renders both snapshots side by side; unlike doSystem it stores nothing in the session.
   */
  private void doLoad(HttpServletRequest req, Writer out, WebConnection connection, ExtendedResourceBundle bundle) throws CMSException, IOException, ServletException {
    LoadInfo loadInfo = getLoadInfo(req, connection);
    SystemInfo systemInfo = getLoadSystemInfo(connection);

    Map<String, Object> context = new HashMap<String, Object>();
    context.put(SYSTEMINFO_CONTEXT, systemInfo);
    context.put(LOADINFO_CONTEXT, loadInfo);

    render(out, LOADINFO_TEMPLATE, context, bundle, req);
  }

  private void doWatchDog(Writer out, HttpServletRequest req) throws IOException, ServletException, CMSException {
    String serverStatus = "OFFLINE";
    // Reports "online" if the server connection is alive and "OFFLINE" otherwise; the template
    // gets no resource bundle.
    if (getConnection(req).getServerConnection().isAlive()) {
      serverStatus = "online";
    }

    Map<String, Object> context = new HashMap<String, Object>();
    context.put(SERVER_STATUS_CONTEXT, serverStatus);

    render(out, WATCH_DOG_TEMPLATE, context, null, req);
  }

  private void doProjects(HttpServletRequest req, Writer out, WebConnection connection, ExtendedResourceBundle bundle) throws IOException {
    // projects sorted by name
    ProjectComparator.Order order = ProjectComparator.Order.NAME;
    AdminService adminService = connection.getService(AdminService.class);
    ProjectStorage projectStorage = adminService.getProjectStorage();
    List<Project> projects = new ArrayList<Project>();
    // Copies the installed projects into an ArrayList so the list can be filtered and sorted in
    // place.
    Collections.addAll(projects, projectStorage.getProjects(true));
    // The list returned by getProjectList replaces the copy, so only its projects are sorted and
    // shown.
    projects = getProjectList(req, projects);
    Collections.sort(projects, new ProjectComparator(order));
    SessionManager sessionManager = getManager(SessionManager.class);
    // Gets the same sorted project list as the template, so session figures line up with the rows
    // rendered.
    SessionManagerInfo sessionManagerInfo = new SessionManagerInfo(sessionManager, projects);

    Map<String, Object> context = new HashMap<String, Object>();
    context.put(PROJECTS_CONTEXT, projects);
    context.put(SESSIONMANAGER_CONTEXT, sessionManagerInfo);

    render(out, ACTIVE_PROJECTS_TEMPLATE, context, bundle, req);
  }

  private void doDeployment(HttpServletRequest req, Writer out, WebConnection connection, ExtendedResourceBundle bundle) throws CMSException, IOException {
    List<ScheduleEntryControl> runningsNormal;
    AdminService adminService = connection.getService(AdminService.class);

    // Carries the id of the schedule entry to stop; it is acted on only for a non-empty value in a
    // POST request.
    String kill = getParameter(req, "abort");
    List<ScheduleEntryControl> runningEntries = adminService.getScheduleStorage().getRunningEntries();
    if (kill != null && isPostRequest(req) && !"".equals(kill)) {
      // The value must parse as a decimal long to match an entry id.
      long killCode = Long.parseLong(kill);
      for (ScheduleEntryControl entry : runningEntries) {
        // Only an entry that matches the id and is still running is stopped; otherwise the list
        // stays as it is.
        if (entry.getId() == killCode && entry.isRunning()) {
          entry.stopExecution();
          // Drops the stopped entry from the list shown below; the break right after ends the
          // for-each before its iterator advances on the changed list.
          runningEntries.remove(entry);
          break;
        }
      }
    }
    // Keeps only entries that still report running, since the storage list may include others.
    runningsNormal = new ArrayList<ScheduleEntryControl>();
    for (ScheduleEntryControl entry : runningEntries) {
      if (entry.isRunning()) {
        runningsNormal.add(entry);
      }
    }
    runningsNormal = getScheduleEntryControlList(req, runningsNormal);

    // Queued entries are filtered through getScheduleEntryList and then ordered by their next
    // execution time.
    List<ScheduleEntry> runningsInterval = getScheduleEntryList(req, adminService.getScheduleStorage().getQueuedEntries());

    Collections.sort(runningsInterval, new Comparator<ScheduleEntry>() {
      @Override
      public int compare(ScheduleEntry o1, ScheduleEntry o2) {
        Date start1 = o1.getExecutionSchedule().getNextExecutionTime();
        Date start2 = o2.getExecutionSchedule().getNextExecutionTime();
        if (start1 != null && start2 != null) {
          return start1.compareTo(start2);
        }
        // When either time is null, a null time sorts first: o1 null and o2 set gives -1, o1 set
        // and o2 null gives 1, both null give 0.
        return start1 != null ? 1 : start2 != null ? -1 : 0;
      }
    });

    Map<String, Object> context = new HashMap<String, Object>();

    UserManager userManager = getManager(UserManager.class);
    // Running entries and queued entries are converted to info objects with the user manager
    // before rendering.
    context.put(RUNNING_SCHEDULES_CONTEXT, ScheduleEntryControlInfo.getScheduleEntryControls(runningsNormal, null, userManager));
    context.put(RUNNING_INTERVAL_CONTEXT, ScheduleEntryControlInfo.ScheduleEntryInfo.getScheduleEntryInfos(runningsInterval, userManager));

    render(out, DEPLOYMENT_TEMPLATE, context, bundle, req);
  }

  private void doSchedule(HttpServletRequest req, Writer out, WebConnection connection, ExtendedResourceBundle bundle) throws CMSException, IOException {
    AdminService adminService = connection.getService(AdminService.class);
    ScheduleStorage scheduleStorage = adminService.getScheduleStorage();
    // Arrays.asList gives a fixed-size view of the installed projects before getProjectList
    // filters them.
    List<Project> projectList = getProjectList(req, Arrays.asList(adminService.getProjectStorage().getProjects(true)));

    Map<String, Object> context = new HashMap<String, Object>();
    context.put(PROJECTS_CONTEXT, projectList);
    // Maps each project id to its recent schedule runs, so the template can look up history per
    // project.
    Map<Long, List<ScheduleEntryControlInfo>> historyList = new HashMap<Long, List<ScheduleEntryControlInfo>>();
    for (Project project : projectList) {
      // The query window covers the 24 hours ending at the moment of this call; the history is
      // fetched separately for each project.
      List<ScheduleEntryControl> history = scheduleStorage.getHistory(new Date(System.currentTimeMillis() - MILLIS_24H), new Date(System.currentTimeMillis()), 15, project);
      // Sorted by start time using the comparator's START order before conversion.
      Collections.sort(history, new ScheduleEntryControlComparator(ScheduleEntryControlComparator.START));
      UserManager userManager = getManager(UserManager.class);
      historyList.put(project.getId(), ScheduleEntryControlInfo.getScheduleEntryControls(history, null, userManager));
    }
    context.put(SCHEDULEHISTORY_CONTEXT, historyList);
    // The displayed range is computed from fresh clock readings, so it can differ by a few
    // milliseconds from the window used in the queries.
    context.put(FROMDATE_CONTEXT, new Date(System.currentTimeMillis() - MILLIS_24H));
    context.put(TODATE_CONTEXT, new Date(System.currentTimeMillis()));

    render(out, TIME_SCHEDULE_TEMPLATE, context, bundle, req);
  }
}
