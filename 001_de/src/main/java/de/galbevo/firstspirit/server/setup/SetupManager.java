/*
 * Runs server setup when the manager starts: permission checks, host name detection, config,
 * ports, server and license setup, then either registers an embedded Jetty manager or writes a
 * start-note script, and finally updates modules and web apps. The outcome is stored as a
 * SetupState, which takeSetupState hands out once, together with the tasks queued through
 * addDownstreamTask, and then clears. stopManager stops and unregisters any Jetty manager created
 * during start. Jetty runs on its own class loader, built from the jar files in the jetty lib and
 * jsp directories plus this class's own code location.
 */
package de.galbevo.firstspirit.server.setup;

import de.galbevo.common.StringUtil;
import de.galbevo.common.bootstrap.ApplicationException;
import de.galbevo.firstspirit.access.AccessUtil;
import de.galbevo.firstspirit.common.PostfixFilenameFilter;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.AbstractManager;
import de.galbevo.firstspirit.server.AbstractManagerHost;
import de.galbevo.firstspirit.server.CMSManager;
import de.galbevo.firstspirit.server.InstallUtil;
import de.galbevo.firstspirit.server.LoggingManager;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.jetty.JettyClassLoader;
import de.galbevo.firstspirit.server.jetty.JettyWrapper;
import de.galbevo.firstspirit.server.licensemanagement.FSLicenseLoader;
import de.galbevo.firstspirit.server.module.BatchModuleUpdater;
import de.galbevo.firstspirit.server.module.WebAppType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilePermission;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.ReflectPermission;
import java.net.SocketPermission;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import static de.galbevo.common.base.Logging.logDebug;
import static de.galbevo.common.base.Logging.logError;
import static de.galbevo.common.base.Logging.logInfo;

/**
 * This {@link de.galbevo.firstspirit.server.Manager} handles FSS setup.
 */
public class SetupManager extends AbstractManager {

  /**
   * System property naming the server root directory; checkPermissions builds its file permissions
   * from this value.
   */
  private static final String ROOT_DIR_PROPERTY = "cmsroot";
  private static final Class<?> LOGGER = SetupManager.class;

  /**
   * Tasks queued by addDownstreamTask; takeSetupState moves them into the SetupState and then
   * empties this list.
   */
  private final List<Runnable> _downstreamTasks = new ArrayList<Runnable>();
  /**
   * Set only at the end of a successful startManager; null before that and again after
   * takeSetupState.
   */
  private SetupState _setupState;
  /**
   * Non-null only between a successful addJettyManager and removeJettyManager.
   */
  private CMSManager _jettyManager;

  @Override
  public String getName() {
    return getClass().getSimpleName();
  }

  @Override
  public Class<?> getManagerInterface() {
    return null;
  }

  @Override
  @SuppressWarnings("HardcodedFileSeparator")
  public void startManager() {
    try {
      super.startManager();
      final ManagerHost host = getHost();

      // firstStart selects install-mode behaviour: it enables port setup below and is passed to
      // setupConfDir and setupServer.
      final boolean firstStart = InstallUtil.isFirstStart(host);

      if (firstStart) {
        logInfo("starting in install-mode...", LOGGER);
      } else {
        // ensure LoggingManager is started and logging works
        getManager(LoggingManager.class);
      }

      // Runs before any config or file work, so a failing policy aborts startup with an
      // ApplicationException before anything is written.
      checkPermissions();
      setupHostname();

      logInfo("setup config dir...", LOGGER);
      InstallUtil.setupConfDir((AbstractManagerHost) host, firstStart);
      InstallUtil.setupBootstrapWrapperConf((AbstractManagerHost) host);

      // Ports are only set up on first start, and a failure there only logs errors; setup
      // continues with the web interface off.
      if (firstStart) {
        // Allow to start FirstSpirit Server even without working ports.
        logInfo("setup ports...", LOGGER);
        final boolean portsActive = InstallUtil.setupPorts(host);
        if (!portsActive) {
          logError("No available TCP ports found for HTTP_PORT and SOCKET_PORT! Web interface disabled.", LOGGER);
          logError("To enable web interface, edit port settings in 'conf" + File.separator + "fs-server.conf' and restart the FirstSpirit server.", LOGGER);
        }
      }

      InstallUtil.setupServer(host, firstStart);
      InstallUtil.validateBerkeleyDbState(host);

      logInfo("validating license...", LOGGER);
      FSLicenseLoader.checkLicense((AbstractManagerHost) getHost());
      // A positive INTERNAL_SERVLET_ENGINE value registers the Jetty manager; zero or negative
      // writes localurl_config.js into WEB_DIR instead.
      if (isJettyEnabled()) {
        addJettyManager();
      } else {
        writeStartNoteFile();
      }

      final List<String> updatedCoreModules = InstallUtil.updateCoreModules(host);
      final List<String> updatedModules = BatchModuleUpdater.updateModules(host);
      final List<WebAppType> updatedRootWebApps = InstallUtil.setupWebDir(host);

      // Built last, so it only exists if every earlier step finished; the three result lists come
      // straight from the update calls.
      _setupState = new SetupState(
          firstStart,
          updatedModules,
          updatedCoreModules,
          updatedRootWebApps
      );
    } catch (IOException e) {
      // Any IOException from the steps above ends startup as an ApplicationException with code -1;
      // unchecked exceptions pass through unchanged.
      throw new ApplicationException(-1, e.toString(), e);
    }
  }

  @Override
  public void stopManager() {
    // Jetty is removed before the base class shuts down, so its manager is stopped while the host
    // is still running.
    removeJettyManager();
    super.stopManager();
  }

  /**
   * Hands out the state only once: queued tasks are appended to it, then both fields are reset, so
   * a second call returns null. If startManager never finished, the state is null and the queued
   * tasks are dropped anyway.
   */
  SetupState takeSetupState() {
    final SetupState state = _setupState;
    if (state != null) {
      state.addDownstreamTasks(_downstreamTasks);
    }
    _downstreamTasks.clear();
    _setupState = null;
    return state;
  }

  public void addDownstreamTask(Runnable task) {
    _downstreamTasks.add(task);
  }

  private void checkPermissions() {
    final String rootDir = System.getProperty(ROOT_DIR_PROPERTY);
    // Setting securityCheckAtStartup to exactly "off" skips every check below.
    if ("off".equals(System.getProperty("securityCheckAtStartup"))) {
      System.out.println("Startup security check switched off");
    } else {
      try {
        // If no security manager is installed, a new one is created only to run these checks; it
        // is never installed.
        SecurityManager security = System.getSecurityManager();
        if (security == null) {
          security = new SecurityManager();
        }
        security.checkPackageAccess("de.galbevo.firstspirit");
        security.checkPermission(new FilePermission(rootDir, "read, write, delete, execute"));
        // In FilePermission syntax a path ending in a separator followed by "-" covers every file
        // below that directory, e.g. cmsroot "/opt/fs/" gives "/opt/fs/-"; the line above covers
        // the root path itself.
        security.checkPermission(new FilePermission(rootDir + '-', "read, write, delete, execute"));
        security.checkPermission(new SocketPermission("*", "connect, accept, resolve"));
        security.checkPermission(new ReflectPermission("suppressAccessChecks"));
        security.checkPropertyAccess(ROOT_DIR_PROPERTY);
        security.checkPropertyAccess("user.home");
        security.checkPropertyAccess("user.dir");
        security.checkPropertyAccess("java.io.tmpdir");
        security.checkPropertyAccess("wrapper.version");
        security.checkPermission(new RuntimePermission("createSecurityManager"));
        security.checkPermission(new RuntimePermission("setSecurityManager"));
        security.checkPermission(new RuntimePermission("createClassLoader"));
        security.checkPermission(new RuntimePermission("accessClassInPackage.sun.awt.image"));
      } catch (SecurityException ex) {
        System.err.println("Security Exception!\nIs your policy file correct?\n");
        ex.printStackTrace();
        throw new ApplicationException(-1, "Permission check failed, please check policy file.", ex);
      } catch (Throwable ex) {
        System.err.println("Error!\n" + StringUtil.stackTraceToString(ex));
        throw new ApplicationException(-1, "Permission check failed, please check policy file.", ex);
      }
    }
  }

  @SuppressWarnings("HardcodedFileSeparator")
  private void setupHostname() {
    // Lower-casing with Locale.ENGLISH keeps the "windows" match independent of the default
    // locale.
    final String os = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);

    // On Windows COMPUTERNAME is tried first; on other systems, or when it is empty, the first
    // output line of the external hostname command is used.
    String hostName = os.contains("windows") ? System.getenv("COMPUTERNAME") : null;
    if (hostName == null || hostName.isEmpty()) {
      final StringWriter out = new StringWriter();
      final StringWriter error = new StringWriter();
      try {
        AccessUtil.executeProcess(out, error, new String[]{"hostname"});
        final BufferedReader bufReader = new BufferedReader(new StringReader(out.toString()));
        final String hostLine = bufReader.readLine();
        if (hostLine != null && !hostLine.isEmpty()) {
          hostName = hostLine;
        }
      } catch (IOException e) {
        logError("could not evaluate hostname from extern process 'hostname'" + e, e, LOGGER);
      }
    }

    // HOSTNAME is set as a system property only when a non-empty name was found; otherwise it is
    // left as it was and an error is logged.
    if (hostName == null || hostName.isEmpty()) {
      logError("could not evaluate HOSTNAME from environment, which causes wrong default value for url - please edit param URL", LOGGER);
    } else {
      logInfo("os='" + os + "' HOSTNAME='" + hostName + '\'', LOGGER);
      System.setProperty("HOSTNAME", hostName);
    }
  }

  private void addJettyManager() {
    createJettyManager();
    // createJettyManager logs and swallows every failure, leaving the field null, so nothing is
    // registered and startup goes on without Jetty.
    if (_jettyManager != null) {
      getHost().addManager(_jettyManager);
      logInfo("JettyManager created.", LOGGER);
    }
  }

  private boolean isJettyEnabled() {
    final ServerManager serverManager = getManager(ServerManager.class);
    return serverManager.getIntProperty("INTERNAL_SERVLET_ENGINE") > 0;
  }

  @SuppressWarnings({"UseOfSystemOutOrSystemErr", "HardcodedFileSeparator", "CallToPrintStackTrace"})
  private void writeStartNoteFile() {
    final ServerManager serverManager = getManager(ServerManager.class);
    final String url = "http://localhost:" + serverManager.getIntProperty("HTTP_PORT") + '/';
    final String name = serverManager.getProperty("WEB_DIR") + File.separatorChar + "localurl_config.js";
    try {
      final String content = "started = true;\n" +
          "starturl = \"" + url + "\";";
      final FileOutputStream f = new FileOutputStream(name);
      // Bytes use the platform default charset; a write error is only logged and does not stop
      // startup.
      f.write(content.getBytes());
      f.close();
      logDebug("Created " + name, LOGGER);
    } catch (IOException ex) {
      logError("Cannot create " + name, ex, LOGGER);
    }
  }

  private void removeJettyManager() {
    if (_jettyManager != null) {
      try {
        // The finally block unregisters the manager and clears the field even when stopManager
        // throws.
        if (_jettyManager.isStarted()) {
          _jettyManager.stopManager();
        }
      } finally {
        getHost().removeManager(_jettyManager.getName());
        _jettyManager = null;
        logInfo("JettyManager removed.", LOGGER);
      }
    }
  }

  private void createJettyManager() {
    try {
      _jettyManager = JettyWrapper.create(createJettyClassLoader());
    } catch (Exception e) {
      logError("Unable to create JettyManager!", e, LOGGER);
    }
  }

  @SuppressWarnings({"ThrowCaughtLocally", "ZeroLengthArrayAllocation"})
  private JettyClassLoader createJettyClassLoader() throws IOException {
    final File baseDir = getHost().getBaseDir();
    final ClassLoader classLoader = SetupManager.class.getClassLoader();
    final List<URL> urlsList = new ArrayList<URL>();
    final FilenameFilter jarFilter = new PostfixFilenameFilter(".jar");

    final File libDir = new File(baseDir, "server" + File.separatorChar + "jetty" + File.separatorChar + "lib");
    if (!libDir.exists()) {
      if (!libDir.mkdirs()) {
        throw new IOException("Unable to create directory: " + libDir);
      }
    }
    // Only names ending in ".jar" are taken, in the order listFiles returns them.
    for (final File file : libDir.listFiles(jarFilter)) {
      urlsList.add(file.toURI().toURL());
    }

    final File jspDir = new File(baseDir, "server" + File.separatorChar + "jetty" + File.separatorChar + "jsp");
    if (!jspDir.exists()) {
      if (!jspDir.mkdirs()) {
        throw new IOException("Unable to create directory: " + jspDir);
      }
    }
    for (final File file : jspDir.listFiles(jarFilter)) {
      urlsList.add(file.toURI().toURL());
    }

    // Add the base classpath to the new classloader.
    final URL location = SetupManager.class.getProtectionDomain().getCodeSource().getLocation();
    // Add the location of this class to the classpath.
    urlsList.add(location);
    // A location ending in "/" is a directory of class files rather than a jar, so the rest of the
    // current class path is added as well. This happens only when the current loader is a
    // URLClassLoader.
    if (location.toString().endsWith("/")) {
      // We're probably running from a class-file directory.
      // Add all urls from current classloader to the new classloader.
      if (classLoader instanceof URLClassLoader) {
        final URLClassLoader urlLoader = (URLClassLoader)classLoader;
        final URL[] urls = urlLoader.getURLs();
        urlsList.addAll(Arrays.asList(urls));
      }
    }
    return new JettyClassLoader(urlsList.toArray(new URL[0]), classLoader);
  }

  /**
   * Result of one setup run: the first-start flag and update lists are fixed at construction,
   * while downstream tasks can still be added.
   */
  static class SetupState {
    private final boolean _firstStart;
    private final List<String> _updatedModules;
    private final List<String> _updatedCoreModules;
    private final List<WebAppType> _updatedRootWebApps;
    private final List<Runnable> _downstreamTasks;

    /**
     * The lists are stored as given, so callers see the same list objects the update calls
     * returned.
     */
    SetupState(boolean firstStart, List<String> updatedModules, List<String> updatedCoreModules, List<WebAppType> updatedRootWebApps) {
      _firstStart = firstStart;
      _updatedModules = updatedModules;
      _updatedCoreModules = updatedCoreModules;
      _updatedRootWebApps = updatedRootWebApps;
      _downstreamTasks = new ArrayList<Runnable>();
    }

    boolean isFirstStart() {
      return _firstStart;
    }

    List<String> getUpdatedModules() {
      return _updatedModules;
    }

    List<String> getUpdatedCoreModules() {
      return _updatedCoreModules;
    }

    List<WebAppType> getUpdatedRootWebApps() {
      return _updatedRootWebApps;
    }

    /**
     * Appends to the list, so tasks handed over in several calls add up in that order.
     */
    void addDownstreamTasks(Collection<Runnable> tasks) {
      _downstreamTasks.addAll(tasks);
    }

    List<Runnable> getDownstreamTasks() {
      return _downstreamTasks;
    }
  }

}
