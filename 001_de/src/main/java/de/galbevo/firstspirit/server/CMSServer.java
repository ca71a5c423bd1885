/*
 * Starts and stops the master server process. A static initializer fixes the root directory from
 * the "cmsroot" property or the working directory. The private constructor then validates and
 * locks that directory. startManager runs setup, module updates and the license check, registers
 * managers in a fixed order (logging, server, those listed in fs-managers.conf, then the servlet
 * engine or a local URL file), and starts them all. main creates the single instance, starts it
 * directly or through the service wrapper, polls the volatile _started flag for up to ten minutes,
 * and then applies the web app and module updates collected in the static lists during startup.
 */
package de.galbevo.firstspirit.server;

import de.galbevo.common.StringUtil;
import de.galbevo.common.VersionInfo;
import de.galbevo.common.VersionManager;
import de.galbevo.common.base.Logger;
import de.galbevo.common.base.Logging;
import de.galbevo.common.base.SystemLogger;
import de.galbevo.firstspirit.access.AccessUtil;
import de.galbevo.firstspirit.access.ConnectionFactorySetter;
import de.galbevo.firstspirit.common.AbortException;
import de.galbevo.firstspirit.common.PostfixFilenameFilter;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.io.ContextPermission;
import de.galbevo.firstspirit.io.ContextSecurityManager;
import de.galbevo.firstspirit.io.FileFileSystem;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.IOUtil;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.manager.ExecutionManager;
import de.galbevo.firstspirit.manager.LicenseManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.ServerWebServerManager;
import de.galbevo.firstspirit.manager.ServiceManager;
import de.galbevo.firstspirit.report.tracking.HitCategory;
import de.galbevo.firstspirit.report.tracking.TrackingService;
import de.galbevo.firstspirit.report.tracking.TrackingUtil;
import de.galbevo.firstspirit.server.bootstrap.AbstractServerApplication;
import de.galbevo.firstspirit.server.jetty.JettyClassLoader;
import de.galbevo.firstspirit.server.jetty.JettyWrapper;
import de.galbevo.firstspirit.server.licensemanagement.FSLicenseLoader;
import de.galbevo.firstspirit.server.logging.LoggingManagerImpl;
import de.galbevo.firstspirit.server.module.BatchModuleUpdater;
import de.galbevo.firstspirit.server.module.ServerModuleManager;
import de.galbevo.firstspirit.server.module.WebAppType;
import de.galbevo.firstspirit.server.setup.DownstreamMonitor;
import de.galbevo.firstspirit.server.statistic.HiccupMeter;
import de.galbevo.firstspirit.server.statistic.InfoLogger;
import de.galbevo.firstspirit.storage.LegacyBackendScanner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilePermission;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.ReflectPermission;
import java.net.MalformedURLException;
import java.net.SocketPermission;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 * The same object is the manager host, a CMSManager, the service wrapper's listener for start,
 * stop and control callbacks, and the default uncaught exception handler for every thread.
 */
public final class CMSServer extends AbstractManagerHost implements CMSManager, WrapperListener, Thread.UncaughtExceptionHandler {

  private static final String TRACK_OPEN_APPLICATION = "SRV Open application";
  private static final String TRACK_RESTART_APPLICATION = "SRV Restart application";
  private static final String TRACK_CLOSE_APPLICATION = "SRV Close application";
  private final static String NAME = "FirstSpirit Server";

  static final String MANAGERS_CONF = "fs-managers.conf";
  private static final String ROOT_DIR_PROPERTY = "cmsroot";
  public static String user = "";
  public static String licenseId = "";
  /**
   * Forced to false in the constructor, together with VersionManager's RISO mode.
   */
  public static boolean RISO = false;
  private final static Class<?> LOGGER = CMSServer.class;

  /**
   * The root directory, its handle and its path are resolved once in the static initializer and
   * shared by every caller; _rootpath always uses forward slashes.
   */
  private static final File _baseDir;
  private static final FileHandle _baseDirHandle;
  private static final String _rootpath;

  /**
   * Set only when INTERNAL_SERVLET_ENGINE is positive, by initJetty.
   */
  private volatile CMSManager _jettyManager;
  /**
   * Installed only when running unwrapped, and removed again in exitServer before System.exit.
   */
  private volatile ShutdownHook _shutdownHook;
  /**
   * These static lists are filled by the update steps in startManager and handed to
   * ServerModuleManager.batchUpdate in performPostStartupTasks.
   */
  private static final List<WebAppType> UPDATED_ROOT_WEB_APPS = new LinkedList<WebAppType>();
  private static final List<String> UPDATED_CORE_MODULES = new LinkedList<String>();
  private static final List<String> UPDATED_MODULES = new LinkedList<String>();

  static {
    // 1) try property "cmsroot"
    String rootpath = System.getProperty(ROOT_DIR_PROPERTY, null);
    if (rootpath == null) {
      // 2) use current working directory
      rootpath = new File(new File("dummy").getAbsolutePath()).getParent();
      if (rootpath != null) {
        System.setProperty(ROOT_DIR_PROPERTY, rootpath);
        System.out.println("using current working directory \"" + rootpath + "\" as " + ROOT_DIR_PROPERTY + '.');
      } else {
        System.err.println("Cannot set " + ROOT_DIR_PROPERTY + " to current working directory!");
        System.exit(-1);
      }
    }
    // Backslashes become forward slashes, so C:\cms becomes C:/cms, and every path built below
    // joins its parts with '/'.
    _rootpath = rootpath.replace('\\', '/');
    
    _baseDir = new File(_rootpath);
    
    try {
      // Obtains a handle to the root itself through a file system rooted at _rootpath; an
      // IOException here aborts class initialization.
      _baseDirHandle = new FileFileSystem(_rootpath).obtain("");
    } catch (IOException e) {
      throw new IllegalStateException("Cannot access base path at '" + _rootpath + '\'');
    }
    
    // Points the crypto seed file into the server data directory under the root, before any
    // instance exists.
    System.setProperty("crypto.seedfile", _rootpath + '/' + CMSManager.SERVER_DATA_DIR + "/firstspirit.rnd");
  }

  /**
   * Must run before startManager. It checks the signer permission, makes sure the root exists, is
   * a directory and is writable (exiting with -1 otherwise), takes the file lock and publishes the
   * singleton.
   */
  private CMSServer() {
    Thread.setDefaultUncaughtExceptionHandler(this);

    // requires signer information for this class
    try {
      // Throws SecurityException when the calling code lacks the required signer; this is rethrown
      // as IllegalStateException so that construction stops.
      ContextSecurityManager.getContextSecurityManager().checkPermission(ContextPermission.DEPTH_1);
    } catch (SecurityException e) {
      throw new IllegalStateException("missing signer information for class", e);
    }

    // base dir
    if (!_baseDir.exists()) {
      if (!_baseDir.mkdirs()) {
        Logging.logError("cmsroot '" + _rootpath + "' couldn't be created !", LOGGER);
        RunLevelHolder.releaseFileLock();
        System.exit(-1);
      }
      Logging.logInfo("Created server directory: " + _rootpath, LOGGER);
    }
    if (!_baseDir.isDirectory()) {
      Logging.logError("cmsroot '" + _rootpath + "' is no directory!", LOGGER);
      RunLevelHolder.releaseFileLock();
      System.exit(-1);
    }

    if (!_baseDir.canWrite()) {
      Logging.logError("cmsroot '" + _rootpath + "' is not writeable!", LOGGER);
      RunLevelHolder.releaseFileLock();
      System.exit(-1);
    }

    // Put lock on cmsroot
    RunLevelHolder.acquireFileLock(Paths.get(_rootpath));

    // disable RISO mode
    RISO = false;
    VersionManager.setRisoMode(false);

    // The constructor is private and only main calls it, so this field holds the single instance
    // returned by getInstance.
    _instance = this;

    // Computed once here and cleared in stopManagers, so the install-mode steps run only while it
    // is still true.
    _firstStart = InstallUtil.isFirstStart(this);

    // set connection factory (Masterserver)
    ConnectionFactorySetter.setConnectionFactory(new ServerConnectionFactory(this));
  }

  private static CMSServer _instance;

  static CMSServer getInstance() {
    return _instance;
  }

  public String getRootPath() {
    return _rootpath;
  }

  @Override
  public File getBaseDir() {
    return _baseDir;
  }

  @Override
  public FileHandle getBaseDirHandle() {
    return _baseDirHandle;
  }

  @Override
  public ServerType getServerType() {
    return ServerType.MASTER;
  }

  private boolean _firstStart;

  /**
   * Creates the embedded servlet engine from its own class loader. A failure is only logged, and
   * jettyMode appears only in that log message.
   */
  private void initJetty(final int jettyMode) {
    try {
      _jettyManager = JettyWrapper.create(getJettyClassLoader());
    } catch (Exception e) {
      Logging.logError("Unable to start JettyManager (mode=" + jettyMode + ")!", e, LOGGER);
    }
  }

  /**
   * Collects every jar in server/jetty/lib, then every jar in server/jetty/jsp, then this class's
   * code source, with this class's loader as the parent. Creating the directories first matters
   * because listFiles returns null for a directory that does not exist.
   */
  private JettyClassLoader getJettyClassLoader() throws MalformedURLException {
    final List<URL> urlsList = new ArrayList<URL>();
    final FilenameFilter jarFilter = new PostfixFilenameFilter(".jar");
    final File jettyLibDir = new File(_baseDir, "server" + File.separator + "jetty" + File.separator + "lib");
    jettyLibDir.mkdirs();
    for (final File file : jettyLibDir.listFiles(jarFilter)) {
      urlsList.add(file.toURI().toURL());
    }

    final File jettyJspDir = new File(_baseDir, "server" + File.separator + "jetty" + File.separator + "jsp");
    jettyJspDir.mkdirs();
    for (final File file : jettyJspDir.listFiles(jarFilter)) {
      urlsList.add(file.toURI().toURL());
    }

    // The code source of this class is added last, so its classes can also be reached through the
    // engine's loader.
    final URL location = getClass().getProtectionDomain().getCodeSource().getLocation();
    urlsList.add(location);

    return new JettyClassLoader(
            urlsList.toArray(new URL[urlsList.size()]),
            getClass().getClassLoader());
  }

  /**
   * Unless securityCheckAtStartup is "off", checks each permission the server needs against the
   * installed SecurityManager, or against a fresh one if none is installed. A SecurityException or
   * any other Throwable ends the process through exitServer(-1).
   */
  private void checkPermissions() {
    if ("off".equals(System.getProperty("securityCheckAtStartup"))) {
      System.out.println("Startup security check switched off");
    } else {
      try {
        SecurityManager security = System.getSecurityManager();

        if (security == null) {
          security = new SecurityManager();
        }

        // cmsroot, user.home, user.dir, java.io.tmpdir
        security.checkPackageAccess("de.galbevo.firstspirit");
        security.checkPermission(new FilePermission(getRootDir(), "read, write, delete, execute"));
        security.checkPermission(new FilePermission(getRootDir() + '-', "read, write, delete, execute"));
        security.checkPermission(new SocketPermission("*", "connect, accept, resolve"));
        security.checkPermission(new ReflectPermission("suppressAccessChecks"));
        security.checkPropertyAccess("cmsroot");
        security.checkPropertyAccess("user.home");
        security.checkPropertyAccess("user.dir");
        security.checkPropertyAccess("java.io.tmpdir");
        security.checkPropertyAccess("wrapper.version");
        security.checkPermission(new RuntimePermission("createSecurityManager"));
        security.checkPermission(new RuntimePermission("setSecurityManager"));
        {
          security.checkPermission(new RuntimePermission("createClassLoader"));
        }
        // sun.awt.image.JPEGImageReader.log
        {
          security.checkPermission(new RuntimePermission("accessClassInPackage.sun.awt.image"));
        }
      } catch (SecurityException ex) {
        System.err.println("Security Exception!\n" +
                "Is your policy file correct?\n");
        ex.printStackTrace();
        exitServer(-1);
      } catch (Throwable ex) {
        System.err.println("Error!\n" +
                StringUtil.stackTraceToStringWithVersionInfo(ex));
        exitServer(-1);
      }
    }
  }

  @Override
  void stopManagers() {
    _firstStart = false;
    super.stopManagers();
  }

  @Override
  public boolean isFirstStartAfterInstall() {
    return _firstStart;
  }

  @Override
  public void startManager() {

    // Each call asks the service wrapper for that many more seconds before it treats startup as
    // hung; 250 becomes 250000 ms.
    signalStarting(250);

    // Refuses a second start while the host is initialized; the flag is set at once, before any
    // setup work.
    if (isInitialized()) {
      Logging.logError("FirstSpirit Server already started!", new Exception(), LOGGER);
      return;
    }
    setInitialized();

    // Runs before Logging.init, so its failures are reported only on stderr.
    checkPermissions();

    // initialize logging
    Logging.init(new SystemLogger(Logger.LogLevel.INFO));
    Logging.logInfo("Starting FirstSpirit Server...", LOGGER);

    if (_firstStart) {
      Logging.logInfo("starting in install-mode...", LOGGER);
    }

    // setup config directory
    try {
      Logging.logInfo("setupConf...", LOGGER);
      InstallUtil.setupConfDir(this, _firstStart);
    } catch (Exception e) {
      Logging.logError("FirstSpirit Server config directory setup error - " + e, e, LOGGER);
      RunLevelHolder.releaseFileLock();
      System.exit(-1);
    }

    // retrieve available ports if this is the first run after installation
    if (_firstStart) {
      try {
        Logging.logInfo("setupPorts...", LOGGER);
        // setupPorts returns false when it finds no free ports; startup then continues with the
        // web interface disabled instead of exiting.
        if (!InstallUtil.setupPorts(this)) {
          Logging.logError("No available TCP ports found for HTTP_PORT and SOCKET_PORT! Web interface disabled.", LOGGER);
          Logging.logError("To enable web interface, edit port settings in conf" + File.separator + "fs-server.conf and restart FirstSpirit server.", LOGGER);
        }
      } catch (IOException e) {
        Logging.logError("Error while detecting available ports - " + e, e, LOGGER);
        RunLevelHolder.releaseFileLock();
        System.exit(-1);
      }
    }

    //
    // 1. LoggingManager
    //
    LoggingManagerImpl loggingManager = new LoggingManagerImpl();
    // Logging is registered first. The server manager comes next and is started at once, because
    // its properties are read throughout the rest of this method.
    addManager(loggingManager);

    //
    // 2. ServerManager
    //
    ServerManagerImpl serverManager = new ServerManagerImpl();
    addManager(serverManager);
    serverManager.startManager();

    // determine real hostname
    String os = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);
    String hostName = null;
    if (os.contains("windows")) {
      hostName = System.getenv("COMPUTERNAME");
    }
    // no hostname from environment - ask the external 'hostname' process
    if (hostName == null || hostName.isEmpty()) {
      StringWriter out = new StringWriter();
      StringWriter error = new StringWriter();
      try {
        // Only the first line of standard output is read; whatever the error writer collects is
        // not inspected.
        AccessUtil.executeProcess(out, error, "hostname");
        BufferedReader bufReader = new BufferedReader(new StringReader(out.toString()));
        final String hostLine = bufReader.readLine();
        if (hostLine != null && !hostLine.isEmpty()) {
          hostName = hostLine;
        }
      } catch (IOException e) {
        Logging.logError("could not evaluate hostname from extern process 'hostname'" + e, e, LOGGER);
      }
    }
    if (hostName != null && !hostName.isEmpty()) {
      Logging.logInfo("os='" + os + "' HOSTNAME='" + hostName + '\'', LOGGER);
      System.setProperty("HOSTNAME", hostName);
    } else {
      Logging.logError("could not evaluate HOSTNAME from environment, " +
              "which causes wrong default value for url - please edit param URL", LOGGER);
    }

    // setup directory
    try {
      InstallUtil.setupServer(this, _firstStart);
    } catch (IOException e) {
      Logging.logError("FirstSpirit Server directory setup error - " + e, e, LOGGER);
      RunLevelHolder.releaseFileLock();
      System.exit(-1);
    }
    
    // The server directory is set up by this point, so the wrapper is granted 200 more seconds for
    // validation, updates and manager loading.
    signalStarting(200);

    InstallUtil.validateBerkeleyDbState(this);

    // update core modules
    UPDATED_CORE_MODULES.addAll(InstallUtil.updateCoreModules(this));

    // update other modules
    UPDATED_MODULES.addAll(BatchModuleUpdater.updateModules(this));

    // check and extract license
    FSLicenseLoader.checkLicense(this);

    // read manager class names from file, init and start
    try {
      final InputStream managersStream;
      // A conf/fs-managers.conf under the root takes precedence over the copy bundled next to this
      // class.
      final File managersFile = new File(_baseDir, "conf/" + MANAGERS_CONF);
      if (managersFile.isFile()) {
        Logging.logInfo("loading managers from '" + managersFile + "' ...", LOGGER);
        managersStream = new FileInputStream(managersFile);
      } else {
        Logging.logInfo("loading managers from internal file ...", LOGGER);
        managersStream = getClass().getResourceAsStream(MANAGERS_CONF);
      }
      // Only the classpath lookup can give null here; FileInputStream either opens the file or
      // throws.
      if (managersStream == null) {
        Logging.logError("cannot get managers file: " + MANAGERS_CONF, LOGGER);
        RunLevelHolder.releaseFileLock();
        System.exit(-1);
      }
        
      // Each line must name a CMSManager class with a public no-arg constructor. Blank lines and
      // lines starting with # are skipped. A class that fails to load, instantiate or cast is
      // logged and skipped, and startup goes on.
      try (LineNumberReader in = new LineNumberReader(new InputStreamReader(managersStream, "ASCII"))) {
        String line;
        while ((line = in.readLine()) != null) {
          line = line.trim();
          if (!line.isEmpty() && !line.startsWith("#")) {
            try {
              Logging.logInfo("add manager '" + line + '\'', LOGGER);

              Class<?> clazz = Class.forName(line);
              CMSManager manager = (CMSManager) clazz.newInstance();

              addManager(manager);

            } catch (Exception e1) {
              Logging.logError("Error loading manager (" + line + ") - " + e1, e1, LOGGER);
            }
          }
        }
      }
    } catch (IOException e) {
      Logging.logError("error reading manager list", e, LOGGER);
      RunLevelHolder.releaseFileLock();
      System.exit(-1);
    }

    signalStarting(30);

    // Read here only to log it; performPostStartupTasks resets the property to false.
    boolean forceWebAppsUpdate = serverManager.getBooleanProperty("webserver.forceWebAppsUpdate");
    if (forceWebAppsUpdate) {
      Logging.logInfo("forced update of firstspirit webapps", LOGGER);
    }

    //
    // Build up the web directory and apply necessary changes
    //
    try {
      // A failure to set up the web directory is logged but is not fatal.
      UPDATED_ROOT_WEB_APPS.addAll(InstallUtil.setupWebDir(this));
    } catch (IOException e) {
      Logging.logError("Could not setup web directory.", e, LOGGER);
    }

    //
    // start Jetty if necessary
    //
    final int jettyMode = serverManager.getIntProperty("INTERNAL_SERVLET_ENGINE");
    if (jettyMode > 0) {
      initJetty(jettyMode);
      addManager(_jettyManager);
    } else {
      final String url = "http://localhost:" + getManager(ServerManager.class).getIntProperty("HTTP_PORT") + '/';
      final String name = getManager(ServerManager.class).getProperty("WEB_DIR") + File.separator + "localurl_config.js";

      try {
        final String content = "started = true;\nstarturl = \"" + url + "\";";
        final FileOutputStream f = new FileOutputStream(name);
        f.write(content.getBytes());
        f.close();
        Logging.logDebug("Created " + name, LOGGER);
      } catch (IOException ex) {
        Logging.logError("Cannot create " + name, ex, LOGGER);
      }
    }

    signalStarting(480);

    //
    // start all managers
    //
    startManagers();

    // Checked only after the managers have started. Repositories still on the old storage format
    // abort startup, so _started stays false.
    if (LegacyBackendScanner.hasLegacyBackends(CMSServer.this)) {
      String abortMessage = "Some project repositories are not migrated to BerkeleyDB version 7.";
      Logging.logFatal(abortMessage, LOGGER);
      throw new AbortException(abortMessage);
    }

    VersionInfo.INSTANCE.start(serverManager.getLicenseId());

    signalStarting(300);

    //
    // import demo-projects if configured.
    //
    String demoEnv = System.getenv("FS5DEMO");
    // Demo projects are imported only on first start, when FS5DEMO is unset or anything other than
    // "false" (case ignored), and when fs-demo.conf exists and is not empty. A failed import is
    // only logged.
    File demoFile = new File(getBaseDir(), "conf" + File.separator + "fs-demo.conf");
    if (_firstStart
            && (demoEnv == null || !"false".equalsIgnoreCase(demoEnv))
            && demoFile.exists() && demoFile.length() > 0) {
      try {
        InstallUtil.setupDemoProjects(this);
      } catch (Exception e) {
        Logging.logError("Import of Demo-Project failed: " + e, e, LOGGER);
      }
    }
    // Whenever the demo config is present it is removed, whether or not it was used; if deletion
    // fails, it is deleted at JVM exit instead.
    if (demoFile.exists() && !demoFile.delete()) {
      demoFile.deleteOnExit();
    }

    //
    // install shutdown hook
    //
    if (!isWrapped()) {
      _shutdownHook = new ShutdownHook(this);
      Runtime.getRuntime().addShutdownHook(_shutdownHook);
    }

    //
    // log server started info to log file
    //
    AbstractServerApplication.logServerStartedEvent(serverManager, LOGGER);

    signalStarting(10);

    //
    // remove the init file
    //
    InstallUtil.deleteInitFile(_baseDir);

    // start uptime logger
    _uptimeLogger = AbstractServerApplication.startUptimeLogger(getManager(ExecutionManager.class), serverManager, LOGGER);

    // start measuring hiccups
    if (serverManager.getBooleanProperty("hiccup.startThread")) {
      HiccupMeter.start(HiccupMeter.STARTUP_DELAY,
              TimeUnit.SECONDS.toMillis(serverManager.getLongProperty("hiccup.warningLogLimit")));
    } else {
      HiccupMeter.setWarningLogLimit(TimeUnit.SECONDS.toMillis(serverManager.getLongProperty("hiccup.warningLogLimit")));
    }

    // init license checks
    getManager(LicenseManager.class).startServerLicenseCheck();

    TrackingService trackingService = (TrackingService) getManager(ServiceManager.class).getServiceLocator().getService(TrackingService.class);
    // The event id is a name-based UUID of the event text, so every open event carries the same
    // id.
    TrackingUtil.track(trackingService, TRACK_OPEN_APPLICATION, UUID.nameUUIDFromBytes(TRACK_OPEN_APPLICATION.getBytes()).toString(), HitCategory.SRV);

    // Set last; waitForStartup in main polls this volatile flag.
    _started = true;
  }

  private ScheduledFuture<?> _uptimeLogger;
  private volatile boolean _started;

  // if the server was started through a java service wrapper script, wrapper version info is available
  public static boolean isWrapped() {
    return System.getProperty("wrapper.version") != null;
  }

  /**
   * wait is in seconds; outside the wrapper the call does nothing.
   */
  @Override
  public void signalStarting(final int wait) {
    if (isWrapped()) {
      WrapperManager.signalStarting(wait * 1000);
    }
  }

  @Override
  public void stopManager() {

    HiccupMeter.stop();

    if (_uptimeLogger != null) {
      _uptimeLogger.cancel(true);
      // Cleared so a later stop does not cancel the finished task again.
      _uptimeLogger = null;
    }

    TrackingService trackingService = (TrackingService) getManager(ServiceManager.class).getServiceLocator().getService(TrackingService.class);
    TrackingUtil.trackFeatureSwitches(trackingService, HitCategory.SRV);
    Object attrUpTimeMillis = getManager(ServerManager.class).getServerInfo("java.lang:type=Runtime", "Uptime");
    TrackingUtil.track(trackingService, TRACK_CLOSE_APPLICATION, UUID.nameUUIDFromBytes(TRACK_CLOSE_APPLICATION.getBytes()).toString(), HitCategory.SRV, String.valueOf(attrUpTimeMillis));
    TrackingUtil.flush(trackingService);

    final ServerManagerImpl serverManager = (ServerManagerImpl) getManager("ServerManager");

    // write fs-update jar
    serverManager.writeFsUpdateJar();

    stop();
    // The server manager is stopped on its own after stop(), matching its explicit start in
    // startManager.
    serverManager.stopManager();
    _started = false;
  }

  @Override
  public void restart() {
    TrackingService trackingService = (TrackingService) getManager(ServiceManager.class).getServiceLocator().getService(TrackingService.class);
    TrackingUtil.trackFeatureSwitches(trackingService, HitCategory.SRV);
    Object attrUpTimeMillis = getManager(ServerManager.class).getServerInfo("java.lang:type=Runtime", "Uptime");
    TrackingUtil.track(trackingService, TRACK_RESTART_APPLICATION, UUID.nameUUIDFromBytes(TRACK_RESTART_APPLICATION.getBytes()).toString(), HitCategory.SRV, String.valueOf(attrUpTimeMillis));
    TrackingUtil.flush(trackingService);

    // Fetched before stopManager so the reference can still be used for reloadIniFile afterwards.
    final ServerManager serverManager = (ServerManager) getManager("ServerManager");

    stopManager();

    // reload configuration before starting again
    serverManager.reloadIniFile();

    startManager();
  }

  @Override
  public void exitServer(final int exitCode) {
    if (exitCode != 0) {
      System.err.println("exitServer(" + exitCode + ')');
    }

    stopManager();
    RunLevelHolder.releaseFileLock();

    if (isWrapped()) {
      WrapperManager.stop(exitCode);
    } else {
      if (_shutdownHook != null) {
        try {
          Runtime.getRuntime().removeShutdownHook(_shutdownHook);
        } catch (IllegalStateException ignored) {
          // already shutting down
        }
        _shutdownHook = null;
      }
      System.exit(exitCode);
    }
  }

  /**
   * With no arguments, or any first argument other than "-version", it deletes leftover fs-access
   * files and builds the server. It then stops ("stop"), or starts directly or through
   * WrapperManager.start, and waits for startup before the post-startup tasks. "-version" only
   * prints the version.
   */
  public static void main(String[] args) {

    // log uncaught exceptions of the main thread
    Thread.currentThread().setUncaughtExceptionHandler((t, e) -> {
      e.printStackTrace();
      Logging.logError("Uncaught Exception in main Thread: " + e, e, LOGGER);
    });

    // when passing "-version", show version information and exit.
    if (args.length == 0 || !"-version".equalsIgnoreCase(args[0])) {
      // The files are removed before the server object exists.
      final String serverLibDir = System.getProperty("cmsroot", ".") + "/server/lib/";
      saveDelete(serverLibDir + "fs-access.jar");
      saveDelete(serverLibDir + "fs-access.jar.txz");

      final CMSServer server = new CMSServer();
      if (args.length != 0 && "stop".equalsIgnoreCase(args[0])) {
        server.exitServer();
      } else {
        // Wrapped wrapper or no wrapper?
        if (isWrapped() && (args.length == 0 || !"no-wrapper".equals(args[0]))) {
          // Wrapped wrapper
          WrapperManager.start(server, args);
        } else {
          // No wrapper
          server.startManager();
        }
      }

      // In wrapped mode the wrapper calls start(String[]) and so startManager, which means main
      // must wait on the flag before the post-startup tasks.
      server.waitForStartup();
      performPostStartupTasks(server);
    } else {
      System.out.println(NAME + ' ' + VersionManager.getMajorVersion() + '.' +
              VersionManager.getMinorVersion() + '.' +
              VersionManager.getBuildVersion());
    }
  }

  /**
   * Polls once per second for up to 600 seconds. If _started is still false it throws
   * IllegalStateException, which the main thread's handler logs.
   */
  private void waitForStartup() {
    int secondsToWait = 60 * 10;
    while (!_started && secondsToWait > 0) {
      IOUtil.sleep(1000);
      secondsToWait--;
    }

    if (!_started) {
      throw new IllegalStateException("Timeout waiting for server startup!");
    }
  }

  private static void performPostStartupTasks(CMSServer server) {
    // Core and global custom web apps are updated here only while feature TS_201109 is disabled.
    // The module updates gathered during startup are then applied, and forceWebAppsUpdate is reset
    // so later starts do not force updates again.
    ServerWebServerManager webServerManager = server.getManager(ServerWebServerManager.class);
    if (TsFeatures.TS_201109.isDisabled()) {
      webServerManager.updateCoreWebApps();
      webServerManager.updateGlobalCustomWebApps();
    }
    webServerManager.moveFsRootOnStartup();

    // Execute possible pending module updates after all other initialization is complete
    server.getManager(ServerModuleManager.class).batchUpdate(UPDATED_MODULES, UPDATED_ROOT_WEB_APPS, UPDATED_CORE_MODULES);
    server.getManager(ServerManager.class).setProperty("webserver.forceWebAppsUpdate", false);

    // Start downstream monitor
    DownstreamMonitor monitor = new DownstreamMonitor(server);
    // The monitor is handed to the execution manager and marked finished right after submission.
    server.getManager(ExecutionManager.class).execute(monitor, DownstreamMonitor.class.getSimpleName());
    monitor.setDownstreamFinished();
  }

  /**
   * If deletion fails, the file is scheduled for deletion at JVM exit and truncated to zero length
   * by opening it for writing; an IOException from that is ignored.
   */
  private static void saveDelete(String filename) {
    File file = new File(filename);
    if (file.exists()) {
      if (file.delete()) {
        System.out.println(" INFO *** '" + filename + "' removed ***");
      } else {
        System.err.println("ERROR *** failed to remove '" + filename + "' ***");
        file.deleteOnExit();
        // truncate the file
        try {
          new FileOutputStream(file).close();
        } catch (IOException e) {
        }
      }
    }
  }

  /**
   * Wrapper start callback; returning null reports to the wrapper that startup succeeded.
   */
  public Integer start(String[] args) {
    startManager();

    return null;
  }

  /**
   * Wrapper stop callback; it stops only an initialized host and returns the exit code unchanged.
   */
  public int stop(int i) {
    if (isInitialized()) {
      stopManager();
    }
    return i;
  }

  /**
   * The event code i is not inspected.
   */
  public void controlEvent(int i) {
    // exit unless the native wrapper handles control events
    if (isWrapped() && !WrapperManager.isControlledByNativeWrapper()) {
      exitServer(0);
    }
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public void init(ManagerHost host) {
    // not used
  }

  /**
   * This host exposes no manager interface and no client or server handler, so these methods
   * return null.
   */
  @Override
  public Class getManagerInterface() {
    return null;
  }

  @Override
  public boolean isStarted() {
    // Reports initialization rather than _started, so it becomes true as soon as startManager
    // begins.
    return isInitialized();
  }

  @Override
  public Class<? extends ManagerCallHandler> getClientHandler() {
    return null;
  }

  @Override
  public ManagerCallHandler getServerHandler() {
    return null;
  }

  @Override
  public void uncaughtException(Thread thread, Throwable exception) {
    // Out-of-memory errors are logged as fatal and trigger a system state dump; anything else is
    // logged as an error.
    if (exception instanceof OutOfMemoryError) {
      Logging.logFatal("uncaught out of memory" +
              " in thread " + thread + " - " + exception, exception, LOGGER);
      InfoLogger.dumpSystemState();
    } else {
      Logging.logError("uncaught exception" +
              " in thread " + thread + " - " + exception, exception, LOGGER);
    }
  }

  public static String getRootDir() {
    // Reads the property on each call; it holds the root as found, without the backslash
    // replacement applied to _rootpath.
    return System.getProperty(ROOT_DIR_PROPERTY);
  }
}
