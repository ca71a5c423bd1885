package de.galbevo.firstspirit.server;

import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.server.io.CallContext;

import java.io.File;

/**
 * All managers exposing functional interfaces to local callers and perhaps remote callers via RMI must implement this interface.
 */
public interface CMSManager {
  /** the path to the archive directory */
  String ARCHIVE_DIR = "archive";

  /** the path to the bin directory */
  String BIN_DIR = "bin";

  /** the path to the conf directory */
  String CONF_DIR = "conf";

  /** the path to the modules conf directory */
  String MODULES_CONF_DIR = CONF_DIR + File.separator + "modules";

  /** the path to the data directory */
  String DATA_DIR = "data";

  /** the path to the modules data directory */
  String MODULES_DATA_DIR = DATA_DIR + File.separator + "modules";

  /** the path to the server data directory */
  String SERVER_DATA_DIR = DATA_DIR + File.separator + "server";

  /** the path to the templates directory */
  String TEMPLATES_DIR = "templates";

  /** the path to the export directory */
  String EXPORT_DIR = "export";

  /** the path to the backup directory */
  String BACKUP_DIR = "backup";

  /** the path to the log directory */
  String LOG_DIR = "log";

  /** the path to the modules log directory */
  String MODULES_LOG_DIR = LOG_DIR + File.separator + "modules";

  /** the path to the projects log directory */
  String PROJECTS_LOG_DIR = LOG_DIR + File.separatorChar + "projects";

  /** the path to the server directory */
  String SERVER_DIR = "server";

  /** the path to the launcherserver directory */
  String LAUNCHER_SERVER_DIR = SERVER_DIR + File.separator + "launcher";

  /** the path to the shared directory */
  String SHARED_DIR = "shared";

  /** the path to the web directory */
  String WEB_DIR = "web";

  /** the path to the work directory */
  String WORK_DIR = "work";

  /** the path to the fs4projects directory */
  String FS4PROJECTS_DIR = "/fs4projects";

  /**
   * Returns the name of this manager that is registered with the manager host.
   *
   * @return the name of this manager
   */
  String getName();

  /**
   * Returns the manager interface class implemented by the manager. The interface is used by remote clients to access the manager.
   *
   * @return the interface class
   */
  Class<?> getManagerInterface();

  /**
   * Returns the interceptor that is called in remote proxy.
   *
   * @return the client handler class
   */
  Class<? extends ManagerCallHandler> getClientHandler();

  /**
   * Returns the interceptor that is called in server.
   *
   * @return the server handler instance
   */
  ManagerCallHandler getServerHandler();

  /**
   * Initializes the manager after it has been created by the manager host.
   *
   * @param managerHost the manager host
   */
  void init(ManagerHost managerHost);

  /**
   * Starts the manager.
   */
  void startManager();

  /**
   * Stops the manager.
   */
  void stopManager();

  /**
   * Returns true if the manager is started.
   *
   * @return true if manager is started
   */
  boolean isStarted();

  /**
   * Some methods to access / manipulate the current CallContext.
   */
  final class Util {
    /**
     * Per-thread context; callers should pair setCallContext with removeCallContext so pooled
     * threads do not carry a stale context.
     */
    private static final ThreadLocal<CallContext> CALL_CONTEXT = new ThreadLocal<>();

    private Util() {
    }

    /**
     * Gets the interface name inside the provided manager.
     *
     * @param manager a manager
     *
     * @return the class name
     */
    public static String getClassName(final CMSManager manager) {
      // A manager with no interface falls back to its implementation class, so that class name
      // becomes the second lookup key.
      Class<?> clazz = manager.getManagerInterface();
      if (clazz == null) {
        clazz = manager.getClass();
      }

      return clazz.getName();
    }

    /**
     * Returns the current call context.
     *
     * @return the call context.
     */
    public static CallContext getCallContext() {
      return CALL_CONTEXT.get();
    }

    /**
     * Sets a new CallContext for the current Thread.
     *
     * @param callContext the call context to set
     */
    public static void setCallContext(final CallContext callContext) {
      CALL_CONTEXT.set(callContext);
    }

    /**
     * Removes the call context from the current Thread.
     */
    public static void removeCallContext() {
      CALL_CONTEXT.remove();
    }
  }
}
