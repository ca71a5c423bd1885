package de.galbevo.firstspirit.io.servlet.admin;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.io.WebConnection;
import de.galbevo.firstspirit.manager.BuildInfo;
import de.galbevo.firstspirit.manager.CombinedServerInformation;
import de.galbevo.firstspirit.manager.DiscoveryManager;
import de.galbevo.firstspirit.manager.LicenseManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;

/**
 * Servlet for updating the FirstSpirit server.
 */
public class ServerUpdateServlet extends HealthMonitorServlet {
  /**
   * The default serial version UID.
   */
  private static final long serialVersionUID = 0;
  
  /**
   * The amount of time after which the list of available builds is reloaded.
   */
  private static final long BUILDS_CACHE_TIME = 10 * 60 * 1000;
  
  /**
   * The logger for this class.
   */
  private static final Class<?> LOGGER = ServerUpdateServlet.class;
  
  /**
   * The delay in milliseconds from the servlet invocation until the update is actually carried out.
   */
  public static final long UPDATE_DELAY = 5000;
  
  /**
   * The name with which this servlet is stored in the servlet context.
   */
  public static final String CONTEXT_NAME = "ServerUpdateServlet";
  
  /**
   * Name of the parameter which defines the action of this servlet.
   */
  public static final String USE_PARAM = "use";
  
  /**
   * Name of the parameter with the form data.
   */
  public static final String FILE_PARAM = "file";
  
  /**
   * Prefix of the name of the parameters with module form data.
   */
  public static final String MODULE_PARAM_PREFIX = "module";
  
  /**
   * Name of the parameter with the server build descriptor.
   */
  public static final String BUILD_PARAM = "build";
  
  /**
   * Name of the parameter with a flag whether to pull new module versions during pull update.
   */
  public static final String UPDATE_MODULES_PARAM = "updateModules";
  
  /**
   * Code for the push update.
   */
  public static final String PUSH_UPDATE = "pushUpdate";
  
  /**
   * Code for the pull update.
   */
  public static final String PULL_UPDATE = "pullUpdate";
  
  /**
   * Code for the updating screen.
   */
  public static final String UPDATING = "updating";
  
  /**
   * Base path of the server jar in the server installation.
   */
  public static final String SERVER_JAR_BASE_PATH = "server/lib/";
  
  /**
   * Base path of the isolated server jar in the server installation.
   */
  public static final String ISOLATED_SERVER_JAR_BASE_PATH = "server/lib-isolated/";
  
  /**
   * The extension of the modules.
   */
  public static final String MODULE_EXTENSION = ".fsm";
  
  /**
   * The path where modules are uploaded when updating.
   */
  public static final String MODULE_PATH = "data/modules/update/";
  
  /*
   * Template names.
   */
  
  protected static final String MAIN_TEMPLATE = "ServerUpdateServlet";
  protected static final String UPDATING_TEMPLATE = "ServerUpdateServletUpdating";
  protected static final String NO_FILES_TEMPLATE = "ServerUpdateServletNoFiles";
  protected static final String NO_WRAPPER_TEMPLATE = "ServerUpdateServletNoWrapper";
  protected static final String WRONG_USER_TEMPLATE = "ServerUpdateServletWrongUser";
  protected static final String UPDATE_RUNNING_TEMPLATE = "ServerUpdateServletUpdateRunning";
  protected static final String ERROR_TEMPLATE = "ServerUpdateServletError";
  
  /*
   * Template variables.
   */
  
  protected static final String SERVER_VERSION_CONTEXT = "serverVersion";
  protected static final String SERVER_JAR_CONTEXT = "serverJar";
  protected static final String PUSH_ENABLED_CONTEXT = "pushEnabled";
  protected static final String PULL_ENABLED_CONTEXT = "pullEnabled";
  protected static final String BUILDS_CONTEXT = "builds";
  protected static final String SELECTED_INDEX_CONTEXT = "selectedIndex";
  protected static final String UPDATE_SERVICE_ERROR = "updateServiceError";
  
  /**
   * Build list from the update service, kept for all requests and reloaded by getUpdateBuilds once
   * older than BUILDS_CACHE_TIME.
   */
  private List<BuildInfo> _builds;
  private long _buildsLoadTime;
  /**
   * Resolved lazily by getServerJarPath and then reused for the life of the servlet.
   */
  private Pair<String, String> _serverJarPath;
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void init() throws ServletException {
    super.init();
    // Registers this instance in the servlet context under CONTEXT_NAME, so it can be looked up
    // there by that name.
    getServletContext().setAttribute(CONTEXT_NAME, this);
    _serverJarPath = null;
  }
  
  @Override
  public void doGet(final HttpServletRequest request, final HttpServletResponse response)
      throws ServletException, IOException {
    // GET is handled like POST; the push and pull branches check isPostRequest themselves, so a
    // GET can only show a page.
    doPost(request, response);
  }
  
  @Override
  @SuppressWarnings("unchecked")
  public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
    final WebConnection connection = getConnection(request);
    // Without a connection nothing is written to the response.
    if (connection != null) {
      final ExtendedResourceBundle bundle = getResourceBundle(request);
      final Map<String, Object> context = new HashMap<String, Object>();
      initHtmlResponse(response);
      final PrintWriter out = response.getWriter();
      final ServerManager serverManager = getServerManager();
      final String use = getParameter(request, USE_PARAM);
      
      /*
       * Update wrapper check
       */
      
      String template = null;
      // The first matching check wins; the updating screen is shown before the admin check, so it
      // needs no admin rights.
      if (UPDATING.equals(use)) {
        template = UPDATING_TEMPLATE;
      } else if (!isServerAdmin(request)) {
        template = WRONG_USER_TEMPLATE;
      } else if (!serverManager.isWrapped()) {
        template = NO_WRAPPER_TEMPLATE;
      } else if (serverManager.isUpdateRunning()) {
        template = UPDATE_RUNNING_TEMPLATE;
      }
      
      /*
       * Update handling
       */
      
      try {
        // A set template means one of the checks above failed, so no upload or update is
        // processed.
        if (template != null) {
          render(out, template, context, bundle, request);
        } else if (FileUploadBase.isMultipartContent(request) && isPostRequest(request) && isPushUpdateEnabled()) {
          try {
            final DiskFileUpload uploader = new DiskFileUpload();
            final List<FileItem> items = uploader.parseRequest(request);
            
            /*
             * Parse the request
             */
            
            InputStream in = null;
            boolean doUpdate = false;
            int fileCount = 0;
            // Items are read in form order, so files only count once the use=pushUpdate field has
            // been seen; files sent before it are skipped.
            for (final Object m : items) {
              final FileItem item = (FileItem)m;
              try {
                if (item.isFormField() && USE_PARAM.equals(item.getFieldName()) && PUSH_UPDATE.equals(item.getString())) {
                  doUpdate = true;
                } else {
                  String name = item.getName();
                  if (name != null && !name.isEmpty()) {
                    if (doUpdate && FILE_PARAM.equals(item.getFieldName())) {
                      final Pair<String, String> serverJar = getServerJarPath();
                      // Only a file whose name ends with the expected server jar name is accepted,
                      // and it is always stored under the fixed base path and jar name.
                      if (!name.endsWith(serverJar.getValue())) {
                        throw new ServletException("Unknown update file: " + name);
                      }
                      // The update directory is cleared once, before the first accepted file, so
                      // several files of one request end up side by side.
                      if (fileCount == 0) {
                        serverManager.clearUpdateDir();
                      }
                      in = item.getInputStream();
                      serverManager.uploadUpdateFile(in, serverJar.getKey() + serverJar.getValue());
                      fileCount++;
                    } else if (doUpdate && item.getFieldName().startsWith(MODULE_PARAM_PREFIX)) {
                      if (!name.endsWith(MODULE_EXTENSION)) {
                        throw new ServletException("Unknown update file: " + name);
                      }
                      // Keeps only the part after the last '/', so "dir/sub/x.fsm" is stored as
                      // MODULE_PATH + "x.fsm".
                      final int i = name.lastIndexOf('/');
                      if (i != -1) {
                        name = name.substring(i + 1);
                      }
                      if (fileCount == 0) {
                        serverManager.clearUpdateDir();
                      }
                      in = item.getInputStream();
                      serverManager.uploadUpdateFile(in, MODULE_PATH + name);
                      fileCount++;
                    }
                  }
                }
              } finally {
                // Closes the stream opened for this item before the next item is read.
                IoUtil.safeClose(in);
              }
            }
            
            /*
             * Invoke update
             */
            
            if (doUpdate && fileCount > 0) { // Only update if there was at least one file.
              // The update is scheduled UPDATE_DELAY (5000 ms) ahead so the updating page can
              // still be rendered.
              serverManager.updateServer(System.currentTimeMillis() + UPDATE_DELAY);
              render(out, UPDATING_TEMPLATE, context, bundle, request);
            } else {
              render(out, NO_FILES_TEMPLATE, context, bundle, request);
            }
          } catch (final FileUploadException e) {
            // Upload parse errors are rethrown and end up in the catch-all handler below, which
            // shows the error page.
            throw new ServletException("Error performing file upload - " + e, e);
          }
        } else if (PULL_UPDATE.equals(use) && isPostRequest(request) && isPullUpdateEnabled()) {
          /*
           * Pull update
           */
          
          final BuildInfo build = BuildInfo.fromTransferString(request.getParameter(BUILD_PARAM));
          final boolean updateModules = "1".equals(request.getParameter(UPDATE_MODULES_PARAM));
          
          // Runs on its own thread so the updating page is rendered at once; an IOException only
          // ends that thread and never reaches this page.
          final Thread t = new Thread("ServerUpdater") {
            @Override
            public void run() {
              try {
                serverManager.updateServer(build, updateModules, false);
              } catch (final IOException e) {
                throw new IllegalStateException("Error updating server - " + e, e);
              }
            }
          };
          t.start();
          render(out, UPDATING_TEMPLATE, context, bundle, request);
        } else {
          /*
           * Initial page display
           */
          
          final CombinedServerInformation server = getManager(DiscoveryManager.class).getOwnExtendedServerInformation();
          context.put("serverName", getServerName(request, server.getServerInfo()));
          context.put("licenseType",
              bundle.getString("fs.webmon.HealthMonitor.Overview_LicenseType_" + getManager(LicenseManager.class).getLicenseType().name()));
          context.put("modules", server.getModulesInfo());
          context.put(SERVER_VERSION_CONTEXT, serverManager.getServerBuild().getHumanReadableVersionString());
          context.put(SERVER_JAR_CONTEXT, getServerJarPath().getValue());
          context.put(PUSH_ENABLED_CONTEXT, isPushUpdateEnabled());
          if (isPullUpdateEnabled()) {
            try {
              context.put(PULL_ENABLED_CONTEXT, Boolean.TRUE);
              final List<BuildInfo> builds = getUpdateBuilds();
              // Preselects the first build whose minor version matches the running server, or the
              // first entry if none matches.
              int selectedIndex = 0;
              final BuildInfo serverBuild = serverManager.getServerBuild();
              for (int i = 0; i < builds.size(); i++) {
                if (builds.get(i).getMinor() == serverBuild.getMinor()) {
                  selectedIndex = i;
                  break;
                }
              }
              context.put(SELECTED_INDEX_CONTEXT, selectedIndex);
              context.put(BUILDS_CONTEXT, builds);
            } catch (final IOException e) {
              Logging.logWarning("Update service IO error - " + e, LOGGER);
              context.put(UPDATE_SERVICE_ERROR, e.getMessage());
            }
          } else {
            context.put(PULL_ENABLED_CONTEXT, Boolean.FALSE);
          }
          render(out, MAIN_TEMPLATE, context, bundle, request);
        }
      } catch (final Throwable e) {
        Logging.logError("Error updating server - " + e, e, LOGGER);
        context.put("stackTrace", e.toString());
        render(out, ERROR_TEMPLATE, context, bundle, request);
      }
      out.flush();
    }
  }
  
  /**
   * Returns the server manager.
   * 
   * @return the server manager.
   */
  private ServerManager getServerManager() {
    return getManager(ServerManager.class);
  }
  
  /**
   * Checks whether pull update is enabled.
   * 
   * @return <code>true</code> if pull update is enabled.
   */
  public boolean isPullUpdateEnabled() {
    return getServerManager().isPullUpdateEnabled();
  }
  
  /**
   * Checks whether push update is enabled.
   * 
   * @return <code>true</code> if push update is enabled.
   */
  public boolean isPushUpdateEnabled() {
    return getServerManager().getBooleanProperty("update.push.enabled");
  }
  
  /**
   * Returns the builds available from the update service.
   * 
   * @return the builds available from the update service.
   * @throws IOException if an I/O error occurs.
   */
  public List<BuildInfo> getUpdateBuilds() throws IOException {
    final long time = System.currentTimeMillis();
    // Reloads if never loaded or older than 10 * 60 * 1000 = 600000 ms, i.e. ten minutes.
    if (_builds == null || time - _buildsLoadTime > BUILDS_CACHE_TIME) {
      _builds = new ArrayList<BuildInfo>(getServerManager().getUpdateBuilds());
      _buildsLoadTime = time;
    }
    return _builds;
  }
  
  /**
   * Checks whether the logged in user is a server admin.
   *
   * @param request the request from which to retrieve the user.
   *
   * @return <code>true</code> if the logged in user is a server admin.
   */
  public boolean isServerAdmin(final HttpServletRequest request) {
    final UserDTO user = getUser(request);
    return user != null && user.isServerAdmin();
  }
  
  /**
   * Returns a pair of the top level server jar path and the file name.
   * 
   * @return a pair of the top level server jar path and the file name.
   */
  public Pair<String, String> getServerJarPath() {
    // Decided once from isRisoMode; later calls return the same pair. The key is the base path and
    // the value is the jar file name.
    if (_serverJarPath == null) {
      final ServerManager serverManager = getServerManager();
      if(serverManager.isRisoMode()) {
          _serverJarPath = new Pair<String, String>(ISOLATED_SERVER_JAR_BASE_PATH, "fs-isolated-server.jar");
      } else {
          _serverJarPath = new Pair<String, String>(SERVER_JAR_BASE_PATH, "fs-server.jar");
      }
    }
    return _serverJarPath;
  }
}
