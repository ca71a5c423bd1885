/*
 * Serves as the base for admin web pages. It loads named templates through a TemplateReader that
 * init stores in the servlet context, so init must run before any render call. render fills a
 * context map with request data, the user's server-admin flag, XSRF token snippets and the
 * resource bundle, evaluates the template, and appends an error block when evaluation logged a
 * warning or worse. The permission checks render the no-permission page themselves before
 * returning false, so callers only need to stop. Filter helpers narrow lists of users, projects,
 * sessions, layers and schedules to what the connected user may administer, and the last-request
 * helpers keep a type id and a value in the HTTP session.
 */
package de.galbevo.firstspirit.io.servlet.admin;

import de.galbevo.common.LogLevel;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.database.Layer;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryControl;
import de.galbevo.firstspirit.access.template.TemplateDocument;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.io.WebConnection;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.io.ProcessCpuLoad;
import de.galbevo.firstspirit.io.servlet.FSServlet;
import de.galbevo.firstspirit.io.servlet.SecurityFilter;
import de.galbevo.firstspirit.io.servlet.WebAuthentication;
import de.galbevo.firstspirit.io.servlet.admin.util.TemplateStringUtil;
import de.galbevo.firstspirit.parser.EvaluatorImpl;
import de.galbevo.firstspirit.server.sessionmanagement.Session;
import de.galbevo.firstspirit.server.usermanagement.UserImpl;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class AdminServlet extends FSServlet {
  private static final long serialVersionUID = -4169984099272506266L;

  /**
   * Servlet-context key for the CPU-load sampler. init sets it only when createInstance returns a
   * non-null instance, and getCPULoad reads it back.
   */
  public static final String PROCESS_CPU_LOAD = ProcessCpuLoad.class.getSimpleName();

  /**
   * The type id and the value attributes form a pair: the save methods write both, and
   * getLastRequestDataValue checks the id before trusting the value.
   */
  protected static final String LREQ_VALUE_SES_ATTR_NAME = "lastRequestedDataValue";
  protected static final String LREQ_TYPE_SES_ATTR_NAME = "lastRequestedDataType";
  protected static final String LREQ_LOG_LEVEL_SES_ATTR_NAME = "lastRequestedLogLevel";
  protected static final String LREQ_LOG_BEGIN_SES_ATTR_NAME = "lastRequestedLogBegin";
  protected static final String LREQ_LOG_END_SES_ATTR_NAME = "lastRequestedLogEnd";
  protected static final String LREQ_LOG_PROJECT_ID = "lastRequestedLogProjectId";
  protected static final String LREQ_LOG_SCHEDULE = "lastRequestedLogSchedule";
  protected static final String LREQ_LOG_SCHEDULE_TASK = "lastRequestedLogScheduleTask";

  /**
   * Keys under which render exposes helpers and request data to every template; templates look
   * them up by these exact names.
   */
  public static final String STRING_UTIL_CONTEXT = "stringUtil";
  public static final String IS_SERVER_ADMIN_CONTEXT = "isServerAdmin";
  public static final String BUNDLE_CONTEXT = "bundle";
  /**
   * The field key holds a complete hidden input element, while the param key holds a query-string
   * fragment that already starts with '&'.
   */
  public static final String XSRF_TOKEN_CONTEXT = "xsrfTokenField";
  public static final String XSRF_TOKEN_PARAM_CONTEXT = "xsrfTokenParam";
  protected static final String EXCEPTION_CONTEXT = "exception";
  protected static final String STACKTRACE_CONTEXT = "stackTrace";
  protected static final String CONTEXT_PATH_CONTEXT = "contextPath";
  protected static final String REQUESTPARAMETER_CONTEXT = "requestParameter";

  /**
   * Template names passed unchanged to the template reader.
   */
  protected static final String MISSING_PROJECT_ID_TEMPLATE = "AdminServletMissingProjectId";
  protected static final String NO_PERMISSION_TEMPLATE = "AdminServletNoPermission";
  protected static final String ERROR_TEMPLATE = "AdminServletError";
  protected static final String EXCEPTION_TEMPLATE = "AdminServletException";

  /**
   * Passed to Logging as the log category for this servlet's warnings and errors.
   */
  private Class<AdminServlet> LOGGER = AdminServlet.class;
  /**
   * Shared through the servlet-context attribute ".templateReader" and stays null until init has
   * run.
   */
  private TemplateReader _templateReader;

  public AdminServlet() {

  }

  public void init(final ServletConfig servletConfig) throws ServletException {
    super.init(servletConfig);

    // Reuses a reader that another component already published. If none exists, a
    // FileTemplateReader is created and published under the same key, so servlets initialised
    // later share it.
    _templateReader = (TemplateReader) getServletContext().getAttribute(".templateReader");
    if (_templateReader == null) {
      log("WEBmonitor wasn't initialized");
      _templateReader = new FileTemplateReader();
      getServletContext().setAttribute(".templateReader", _templateReader);
    }

    // createInstance can return null, in which case no attribute is set and getCPULoad falls back
    // to 0.
    final ProcessCpuLoad<?> cpuLoadInstance = ProcessCpuLoad.createInstance();
    if(cpuLoadInstance != null) {
      getServletContext().setAttribute(PROCESS_CPU_LOAD, cpuLoadInstance);
    }
  }

  /**
   * Returns 0 when no sampler was registered, so 0 can mean either no load or no measurement.
   */
  public byte getCPULoad() {
    final ProcessCpuLoad<?> load = (ProcessCpuLoad)getServletContext().getAttribute(PROCESS_CPU_LOAD);
    if(load == null) {
      return 0;
    }
    return load.getCPULoad();
  }

  public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    super.doGet(req, res);
  }

  /**
   * POST is handled exactly like GET; pages that must tell them apart use isPostRequest.
   */
  public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    doGet(req, res);
  }

  /**
   * The comparison ignores case, so both "POST" and "post" count as a post request.
   */
  protected static boolean isPostRequest(HttpServletRequest req) {
    return "post".equalsIgnoreCase(req.getMethod());
  }


  /**
   * Renders with a new empty context, so the template sees only the entries that render adds
   * itself.
   */
  protected void render(Writer out, String template, ExtendedResourceBundle bundle, HttpServletRequest req) throws IOException {
    render(out, template, new HashMap<String, Object>(), bundle, req);
  }

  /**
   * Render the template with the name derived from the name of the current class
   * and use <code>context</code>.
   */
  protected void render(HttpServletRequest req, HttpServletResponse res, Map<String, Object> context) throws IOException, ServletException {
    // For example, a subclass named FooPage renders the template named FooPage.
    render(res.getWriter(), getClass().getSimpleName(), context, getResourceBundle(req), req);
  }

  /**
   * The caller's context map is changed in place. After this call it also holds "#now", the admin
   * flag, the request parameters and the token snippets.
   */
  protected void render(Writer out, String template, Map<String, Object> context, ExtendedResourceBundle bundle, HttpServletRequest req) throws IOException {
    final TemplateDocument document = _templateReader.read(template);
    context.put("#now", new Date());
    final EvaluatorImpl evaluator = new EvaluatorImpl(context);
    // With a null bundle, any bundle entry the caller already put into the context is left
    // unchanged.
    if (bundle != null) {
      context.put(BUNDLE_CONTEXT, bundle);
    }

    // Stays false when there is no web connection, so anonymous requests render as non-admin.
    boolean isAdmin = false;
    WebConnection connection = WebAuthentication.getConnection(req);
    if (connection != null && connection.getUser().isAdmin()) {
      isAdmin = true;
    }

    context.put(IS_SERVER_ADMIN_CONTEXT, isAdmin);
    context.put(STRING_UTIL_CONTEXT, TemplateStringUtil.class);
    context.put(CONTEXT_PATH_CONTEXT, req.getContextPath());
    context.put(REQUESTPARAMETER_CONTEXT, getRequestParameterMap(req));
    // The raw token goes into the hidden field, while the URL variant is encoded as UTF-8; a token
    // "a b" would become "&_csrf=a+b".
    context.put(XSRF_TOKEN_CONTEXT, "<input type=\"hidden\" name=\"_csrf\" value=\"" + SecurityFilter.getXsrfToken(req) + "\" />");
    context.put(XSRF_TOKEN_PARAM_CONTEXT, "&_csrf=" + URLEncoder.encode(SecurityFilter.getXsrfToken(req), "UTF-8"));

    evaluator.setOut(out);
    // Evaluation errors are collected separately so they can be appended after the normal output
    // rather than mixed into it.
    StringWriter errorOut = new StringWriter();
    evaluator.setErrorOut(new PrintWriter(errorOut));
    document.print(evaluator);

    final LogLevel logLevel = evaluator.getMaxLogLevelOccurred();
    // Relies on LogLevel ordinals increasing with severity, so WARN and every later level trigger
    // the error block. A null level means nothing was logged.
    if(logLevel != null && logLevel.ordinal() >= LogLevel.WARN.ordinal()) {
      out.write("<h1>An internal parsing error occurred during processing template '" + template +
          "'</h1>\n");
      // The details sit inside an HTML comment, so they show in the page source but not in the
      // rendered page.
      out.write("<!--=========================ERROR-Details=========================\n");
      out.write(StringUtil.normalize(errorOut.getBuffer().toString()));
      out.write("\n===============================================================-->");
    }
    out.flush();
  }

  protected void renderMissingProjectId(Writer out, ExtendedResourceBundle bundle, HttpServletRequest req) throws IOException {
    render(out, MISSING_PROJECT_ID_TEMPLATE, bundle, req);
  }

  protected void doShowNoPermission(Writer out, Map<String,Object> context, ExtendedResourceBundle bundle, HttpServletRequest req) throws IOException {
    render(out, NO_PERMISSION_TEMPLATE, context, bundle, req);
  }

  /**
   * Content type and encoding are set before getWriter is called, because the Servlet API ignores
   * a character encoding set after the writer has been obtained.
   */
  protected void doShowNoPermission(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
    ExtendedResourceBundle bundle = getResourceBundle(req);
    Map<String, Object> context = new HashMap<String, Object>();
    initHtmlResponse(res);
    PrintWriter out = res.getWriter();
    render(out, NO_PERMISSION_TEMPLATE, context, bundle, req);
    out.flush();

    // After the page is written, logs the denied URI with the login name, or "<noconnection>" when
    // no connection exists.
    WebConnection connection = WebAuthentication.getConnection(req);
    String userName = "<noconnection>";
    if (connection != null) {
      userName = connection.getUser().getLoginName();
    }
    Logging.logWarning("user (" + userName + ") has no permission for (" + req.getRequestURI() + ")", LOGGER);
  }

  protected void doShowException(HttpServletRequest req, PrintWriter out,
                                 Exception e) throws IOException, ServletException {
    ExtendedResourceBundle bundle = getResourceBundle(req);
    Map<String, Object> context = new HashMap<String, Object>();
    // Only e.toString(), the exception class and message, reaches the template under the
    // stack-trace key.
    context.put(STACKTRACE_CONTEXT, e.toString());
    render(out, EXCEPTION_TEMPLATE, context, bundle, req);
    out.flush();
  }

  protected void doShowError(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
    ExtendedResourceBundle bundle = getResourceBundle(req);
    Map<String, Object> context = new HashMap<String, Object>();
    initHtmlResponse(res);
    PrintWriter out = res.getWriter();
    render(out, ERROR_TEMPLATE, context, bundle, req);
    out.flush();
  }

  /**
   * On false, the no-permission page has already been written, so the caller must not write its
   * own response.
   */
  protected boolean isServerAdmin(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
    WebConnection connection = WebAuthentication.getConnection(req);
    UserImpl user = connection != null ? connection.getUser() : null;
    final boolean serverAdmin = (user != null && user.isAdmin());
    if (!serverAdmin) {
      doShowNoPermission(req, res);
    }
    return serverAdmin;
  }

  /**
   * Starts with an already authenticated user object.
   * @param onlyActiveProjects if <code>true</code> administrated inactive projects are not considered.
   */
  public static boolean isProjectAdmin(HttpServletRequest req, User user, boolean onlyActiveProjects) {
    if (user.isAdmin()) {
      return true;
    }
    final WebConnection connection = WebAuthentication.getConnection(req);
    if (connection != null) {
      AdminService adminService = connection.getService(AdminService.class);
      Project[] projects = adminService.getProjectStorage().getProjects();
      for (Project project : projects) {
        if ((!onlyActiveProjects || project.isActive()) && project.isAdmin(user)) {
          return true;
        }
      }
    }
    return false;
  }


  /**
   * Starts with an already authenticated user object.
   */
  public static boolean isProjectAdmin(HttpServletRequest req, User user) {
    // Passes false so that inactive projects also count.
    return isProjectAdmin(req, user, false);
  }

  /**
   * A non-admin's result is cached in the session attribute "UserIsProjectAdmin" on the first
   * check and reused for the rest of that session without scanning projects again. Server admins
   * bypass the cache and are never stored in it.
   */
  protected boolean isProjectAdmin(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
    final WebConnection connection = WebAuthentication.getConnection(req);
    if (connection == null) {
      doShowNoPermission(req, res);
      return false;
    }
    final User user = connection.getUser();

    if(user.isAdmin()) {
      return true;
    }
    Boolean sessionValue = (Boolean) req.getSession().getAttribute("UserIsProjectAdmin");

    // The scan stops at the first administered project and caches true.
    if (sessionValue == null) {
      final AdminService adminService = connection.getService(AdminService.class);
      final Project[] projects = adminService.getProjectStorage().getProjects();

      for (Project project : projects) {
        if (project.isAdmin(user)) {
          req.getSession().setAttribute("UserIsProjectAdmin", true);
          return true;
        }
      }
      // The page is rendered first and false is cached afterwards, so later requests show the page
      // again through the cached-false branch.
      doShowNoPermission(req, res);
      req.getSession().setAttribute("UserIsProjectAdmin", false);
      return false;
    }

    if (!sessionValue) {
      doShowNoPermission(req, res);
    }

    return sessionValue;
  }

  /**
   * There is no server-admin shortcut here; the result is exactly what project.isAdmin returns for
   * the connected user.
   */
  protected boolean isProjectAdmin(HttpServletRequest req, HttpServletResponse res, Project project) throws IOException, ServletException {
    final WebConnection connection = WebAuthentication.getConnection(req);
    if (connection == null) {
      doShowNoPermission(req, res);
      return false;
    }

    final User user = connection.getUser();

    final boolean projectAdmin = project.isAdmin(user);
    if (!projectAdmin) {
      doShowNoPermission(req, res);
    }

    return projectAdmin;
  }

  /**
   * Sets HTML with UTF-8 and adds the no-cache headers from setNoCacheHeader.
   */
  protected void initHtmlResponse(HttpServletResponse res) {
    res.setContentType("text/html; charset=UTF-8");
    res.setCharacterEncoding("UTF-8");
    setNoCacheHeader(res);
  }

  /**
   * getParameter yields only the first value of a multi-valued parameter. Session attributes whose
   * name contains "pageref" are added afterwards and override same-named parameters; with
   * parameter pageref_x=1 and session pageref_x="2", the map holds "2".
   */
  protected Map<String, String> getRequestParameterMap(HttpServletRequest req) {
    final Map<String, String> requestParameter = new HashMap<String, String>();
    for (Enumeration<?> names = req.getParameterNames(); names.hasMoreElements(); ) {
      final String key = (String)names.nextElement();
      requestParameter.put(key, req.getParameter(key));
    }
    for (Enumeration<?> names = req.getSession().getAttributeNames(); names.hasMoreElements(); ) {
      final String key = (String)names.nextElement();
      if (key.contains("pageref")) {
        requestParameter.put(key, (String)req.getSession().getAttribute(key));
      }
    }
    return requestParameter;
  }

  /**
   * The connection is dereferenced without a check, so a connection must exist. Server admins get
   * the whole list. Other users keep each user who may access at least one project they
   * administer, and the break keeps each user to a single entry. If they administer no projects,
   * the result is empty.
   */
  protected List<User> getUserList(HttpServletRequest req, List<User> fullUserList) {
    final WebConnection connection = getConnection(req);
    final User user = connection.getUser();

    final AdminService adminService = connection.getService(AdminService.class);
    final List<Project> projects = getProjectList(req, Arrays.asList(adminService.getProjectStorage().getProjects()));

    final List<User> list = new ArrayList<User>();
    if (user.isAdmin()) {
      list.addAll(fullUserList);
    } else {
      for (User userEntry : fullUserList) {
        for(Project project : projects) {
          if(project.accessAllowed(userEntry)) {
            list.add(userEntry);
            break;
          }
        }
      }
    }
    return list;
  }

  /**
   * Counts running entries that belong to a project, not distinct projects. Two running entries of
   * one project add 2.
   */
  protected int getCountOfGeneratingProjects(AdminService adminService) {
    final List<ScheduleEntryControl> entries = adminService.getScheduleStorage().getRunningEntries();
    int count = 0;
    for (ScheduleEntryControl scheduleEntryControl : entries) {
      final ScheduleEntry scheduleEntry = scheduleEntryControl.getScheduleEntry();
      final Project project = scheduleEntry.getProject();
      if (project != null) {
        count++;
      }
    }
    return count;
  }

  /**
   * Keeps the projects the connected user administers, in their input order.
   */
  protected List<Project> getProjectList(HttpServletRequest req, List<Project> fullProjectList) {
    final WebConnection connection = getConnection(req);
    final User user = connection.getUser();

    final List<Project> finalProjectList = new ArrayList<Project>();
    for (Project project : fullProjectList) {
      if (project.isAdmin(user)) {
        finalProjectList.add(project);
      }
    }
    return finalProjectList;
  }

  /**
   * Server admins receive the very list passed in. Other users get sessions bound to a project
   * they administer or owned by them, followed by the parents of those sessions.
   */
  protected List<Session> getSessionList(HttpServletRequest req, List<Session> sessions) {
    final WebConnection connection = getConnection(req);
    final User user = connection.getUser();

    if (user.isAdmin()) {
      return sessions;
    }

    final List<Session> list = new ArrayList<Session>();
    final List<Long> parentsToAdd = new ArrayList<Long>();
    for (Session session : sessions) {
      boolean isProjectAdmin = false;
      if (session.isBoundToProject()) {
        Project project = connection.getProjectById(session.getProjectId());
        if (project != null) {
          isProjectAdmin = project.isAdmin(connection.getUser());
        }
      }

      // Users are matched by id.
      if (isProjectAdmin || session.getUser().getId() == user.getId()) {
        list.add(session);
        if (session.hasParent()) {
          parentsToAdd.add(session.getParentId());
        }
      }
    }

    // Runs after the first pass, so only direct parents are added; the parent of a parent is not.
    // Each parent is added at most once, and sessions already in the list are skipped.
    for (Long targetParent : parentsToAdd) {
      for (Session session : sessions) {
        if (!list.contains(session) && session.getID() == targetParent) {
          list.add(session);
          break;
        }
      }
    }

    return list;
  }

  /**
   * Collects the distinct database layers of all given projects, keeping first-seen order and
   * using contains, which compares with equals. A layer name that resolves to null is logged as an
   * error and skipped.
   */
  protected List<Layer> getLayerList(HttpServletRequest req, List<Project> projects) {
    final WebConnection connection = getConnection(req);

    final List<Layer> list = new ArrayList<Layer>();
    for (Project project : projects) {
      final List<String> strings = project.getLayers();
      for (String layerName : strings) {
        Layer databaseLayer = connection.getService(AdminService.class).getDatabaseLayer(layerName);
        if (databaseLayer != null) {
          if (!list.contains(databaseLayer)) {
            list.add(databaseLayer);
          }
        } else {
          Logging.logError("Layer '" + layerName + "' for Project '" + project.getName() + "' not found!", LOGGER);
          continue;
        }
      }
    }
    return list;
  }

  /**
   * Project schedules are kept only when their project is non-null; a server admin then keeps all
   * of them, and other users keep those of projects they administer. Schedules that are not
   * project schedules are kept for every user.
   */
  protected List<ScheduleEntryControl> getScheduleEntryControlList(HttpServletRequest req, List<ScheduleEntryControl> fullScheduleEntryControlList) {
    final WebConnection connection = getConnection(req);
    final User user = connection.getUser();

    final List<ScheduleEntryControl> finalScheduleEntryControlList = new ArrayList<ScheduleEntryControl>();
    for (ScheduleEntryControl scheduleEntryControl : fullScheduleEntryControlList) {
      final ScheduleEntry scheduleEntry = scheduleEntryControl.getScheduleEntry();
      final boolean projectSchedule = scheduleEntry.isProjectSchedule();
      final Project project = scheduleEntry.getProject();

      if (user.isAdmin()) {
        if (projectSchedule) {
          if (project != null) {
            finalScheduleEntryControlList.add(scheduleEntryControl);
          }
        } else {
          finalScheduleEntryControlList.add(scheduleEntryControl);
        }
      } else {
        if (projectSchedule) {
          if (project != null && project.isAdmin(user)) {
            finalScheduleEntryControlList.add(scheduleEntryControl);
          }
        } else {
          finalScheduleEntryControlList.add(scheduleEntryControl);
        }
      }
    }
    return finalScheduleEntryControlList;
  }

  /**
   * Server admins keep every entry, including project schedules whose project is null. Other users
   * keep only project schedules of projects they administer; schedules that are not project
   * schedules are dropped for them.
   */
  protected List<ScheduleEntry> getScheduleEntryList(HttpServletRequest req, List<ScheduleEntry> fullScheduleEntryList) {
    final WebConnection connection = getConnection(req);
    final User user = connection.getUser();

    final List<ScheduleEntry> finalScheduleEntryList = new ArrayList<ScheduleEntry>();
    for (ScheduleEntry scheduleEntry : fullScheduleEntryList) {
      if (user.isAdmin()) {
        finalScheduleEntryList.add(scheduleEntry);
      } else {
        if (scheduleEntry.isProjectSchedule()) {
          if ((scheduleEntry.getProject() != null) && (scheduleEntry.getProject().isAdmin(user))) {
            finalScheduleEntryList.add(scheduleEntry);
          }
        }
      }
    }
    return finalScheduleEntryList;
  }

  /**
   * Starts from an empty buffer, so the stored value holds only the given properties.
   */
  protected void saveLastRequestProperties(HttpServletRequest req, List<Pair<String, Object>> propertyList, String lastRequestId) {
    StringBuilder buffer = new StringBuilder();
    saveLastRequestProperties(req, buffer, propertyList, lastRequestId);
  }

  /**
   * Writes one key=value line per pair. A null value becomes "null", so
   * [("level","WARN"),("from",null)] gives "level=WARN\nfrom=null\n".
   */
  protected static void appendProperties(StringBuilder buffer, List<Pair<String, Object>> propertyList) {
    for (Pair<String, Object> entry : propertyList) {
      buffer.append(entry.getKey());
      buffer.append("=");
      buffer.append(entry.getValue());
      buffer.append("\n");
    }
  }

  /**
   * Appends after any text already in the buffer and stores the combined string as the value.
   */
  protected void saveLastRequestProperties(HttpServletRequest req, StringBuilder buffer, List<Pair<String, Object>> propertyList, String lastRequestId) {
    appendProperties(buffer, propertyList);

    req.getSession().setAttribute(LREQ_TYPE_SES_ATTR_NAME, lastRequestId);
    req.getSession().setAttribute(LREQ_VALUE_SES_ATTR_NAME, buffer.toString());
  }

  /**
   * Stores the buffer's current text unchanged.
   */
  protected void saveLastRequestProperties(HttpServletRequest req, StringBuilder buffer, String lastRequestId) {
    req.getSession().setAttribute(LREQ_TYPE_SES_ATTR_NAME, lastRequestId);
    req.getSession().setAttribute(LREQ_VALUE_SES_ATTR_NAME, buffer.toString());
  }

  /**
   * Stores the object itself, so getLastRequestDataValue can return it with its type.
   */
  protected void saveLastRequestProperties(HttpServletRequest req, Object value, String lastRequestId) {
    req.getSession().setAttribute(LREQ_TYPE_SES_ATTR_NAME, lastRequestId);
    req.getSession().setAttribute(LREQ_VALUE_SES_ATTR_NAME, value);
  }

  /**
   * Returns the stored value only when the stored id equals expectedId and the value is non-null
   * and assignable to expectedType. Otherwise it stores defaultValue under expectedId and returns
   * it. For example, after saving under "A", a call with "B", or with "A" and a non-matching
   * class, resets the pair. A null default leaves no value, so the next call resets again.
   */
  @SuppressWarnings("unchecked")
  protected <T> T getLastRequestDataValue(HttpServletRequest req, String expectedId, Class<T> expectedType, T defaultValue) {
    final HttpSession session = req.getSession();
    //noinspection SuspiciousMethodCalls
    if (!expectedId.equals(session.getAttribute(LREQ_TYPE_SES_ATTR_NAME)) ||
        session.getAttribute(LREQ_VALUE_SES_ATTR_NAME) == null ||
        !expectedType.isAssignableFrom(session.getAttribute(LREQ_VALUE_SES_ATTR_NAME).getClass())) {
      session.setAttribute(LREQ_VALUE_SES_ATTR_NAME, defaultValue);
      session.setAttribute(LREQ_TYPE_SES_ATTR_NAME, expectedId);
      return defaultValue;
    }
    return expectedType.cast(session.getAttribute(LREQ_VALUE_SES_ATTR_NAME));
  }
}
