/*
 * Runs as a server service that keeps named group trees, declared in service.ini in the server's
 * conf directory, and refreshes them on a timer. start creates an empty map, runs one check and
 * makes sure the timer runs. Each check, whether from start or the timer, parses the ini again
 * only when its CRC changed or no groups are loaded; a parse rebuilds every ServerGroupRoot
 * wrapper and restarts the timer with the new interval plus the script tasks, and then each root
 * gets checkReload. Name lookups return the wrapper's inner root. Permission queries resolve the
 * project's store and delegate to AccessImplUtil.
 */
package de.galbevo.firstspirit.service.permission;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.editor.value.Permissions;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.module.ServerEnvironment;
import de.galbevo.firstspirit.module.Service;
import de.galbevo.firstspirit.module.descriptor.ServiceDescriptor;
import de.galbevo.firstspirit.service.permission.groups.GroupRoot;
import de.galbevo.firstspirit.service.permission.groups.ServerGroupRoot;
import de.galbevo.firstspirit.service.permission.scripting.ServiceScriptHandler;
import de.galbevo.firstspirit.service.permission.service.ClientPermissionServiceImpl;
import de.galbevo.firstspirit.store.access.AccessImplUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionServiceImpl implements PermissionService, Service<PermissionService> {

  /**
   * This name is looked up in the conf directory, and also as a classpath resource and a relative
   * file when a default is written.
   */
  static final String INI_FILE_NAME = "service.ini";
  private static final String DEFAULT_GROUPS_FILE_NAME = "groups.xml";

  private Map<String, ServerGroupRoot> _groups;
  private Timer _timer;
  /**
   * 60 seconds applies only until an ini is parsed; the ini's "interval" is given in seconds and
   * defaults to 20.
   */
  private long _checkInterval = 1000 * 60;
  /**
   * CRC of the last parsed ini. Together with the non-empty check in parseIni, it forces a parse
   * on the first run.
   */
  private long _iniHash;

  private final static Class<PermissionServiceImpl> LOGGER = PermissionServiceImpl.class;

  private ServerEnvironment _environment;

  public String getName() {
    return "PermissionService";
  }

  @Override
  public void init(ServiceDescriptor descriptor, ServerEnvironment serverEnvironment) {
    _environment = serverEnvironment;
  }

  @Override
  public void installed() {

  }

  @Override
  public void uninstalling() {

  }

  @Override
  public void updated(String oldVerStr) {

  }

  public String getDescription() {
    return "Permission Service";
  }

  public String getVersion() {
    return "1.0.$Revision$";
  }

  @Override
  public boolean isRunning() {
    // parseIni stops and restarts the timer, so this briefly reports false while the ini is being
    // reparsed.
    return _timer != null;
  }

  @Override
  public void start() {
    Logging.logInfo("Starting", LOGGER);
    // The map must exist before the first check, because parseIni and the reload loop read it.
    _groups = new ConcurrentHashMap<>();
    // When the ini is parsed, its finally block already starts the timer. The check below covers
    // early returns, such as a missing ini, that never touched the timer.
    fireTimerEvent();
    if (_timer == null) {
      startTimer();
    }
  }

  @Override
  public void stop() {
    Logging.logInfo("Shutting down", LOGGER);
    stopTimer();
    // The lookups dereference _groups, so they need the service to be started.
    _groups = null;
  }

  @Override
  public Class<PermissionService> getServiceInterface() {
    return PermissionService.class;
  }

  @Override
  public Class<ClientPermissionServiceImpl> getProxyClass() {
    return ClientPermissionServiceImpl.class;
  }

  /**
   * Any running timer is cancelled and replaced by a daemon timer. The script tasks are scheduled
   * on that same timer, so stopTimer cancels them along with the main check.
   */
  private void startTimer() {
    if (_timer != null) {
      _timer.cancel();
    }
    Logging.logInfo("checking each " + (_checkInterval / 1000) + " seconds", LOGGER);
    final TimerTask _mainTimer = new TimerTask() {

        @Override
        public void run() {
          fireTimerEvent();
        }
      };
    _timer = new Timer("PermissionService.checkTimer", true);
    // The first timed check runs after one full interval, because start has already run one.
    _timer.schedule(_mainTimer, _checkInterval, _checkInterval);

    // script groups
    for (ServerGroupRoot entry : _groups.values()) {

      final ServerGroupRoot group = entry;
      if (group.hasScript()) {
        if (group.hasExecuteInterval()) {
          final ServiceScriptHandler handler = group.getScriptHandler();
          final TimerTask scriptTimer = new TimerTask() {

              @Override
              public void run() {
                try {
                  handler.excuteScript();
                } catch (IOException e) {
                  Logging.logError("Error executing script '" + handler.getScriptPath() + "': " + e.getMessage(), e, LOGGER);
                }
              }
            };
          // The handler's execute interval serves as both the first delay and the period.
          _timer.schedule(scriptTimer, handler.getExecuteInterval(), handler.getExecuteInterval());
        }
      }
    }
  }

  private void stopTimer() {
    if (_timer != null) {
      _timer.cancel();
      _timer = null;
    }
  }

  /**
   * Synchronized so that the timer thread and start never parse or reload at the same time.
   */
  private synchronized void fireTimerEvent() {
    // parseIni may replace _groups, so the loop below iterates the new map.
    parseIni();
    for (ServerGroupRoot root : _groups.values()) {
      try {
        // An IOException from one root is logged, and the remaining roots are still checked.
        root.checkReload();
      } catch (IOException e) {
        Logging.logError("Error reloading " + root.getId() + ": " + e.getMessage(), e, LOGGER);
      }
    }
  }

  private void parseIni() {
    FileSystem<?> fileSystem = getBasePath();
    FileHandle fh = null;
    try {
      fh = fileSystem.obtain(INI_FILE_NAME);
      if (!fh.exists()) {
        Logging.logInfo("ini file not found - will create default ini "
            + fh.getPath(), LOGGER);
        // create default ini file
        InputStream is = getClass().getResourceAsStream(INI_FILE_NAME);

        try {
          if (is == null) {
            is = new FileInputStream("firstspirit/module/permission/" + INI_FILE_NAME);
          }
          // Errors here are only logged; the existence check further down decides whether parsing
          // can go on.
          fh.getParent().mkDirs();
          fh.save(is);
        } catch (Exception e) {
          Logging.logError("cannot write default ini file to " + fh.getPath(), e, LOGGER);
        }
      }

      /*
       * create default groups file if missing
       */
      FileHandle groupsFh = fileSystem.obtain(DEFAULT_GROUPS_FILE_NAME);
      if (!groupsFh.exists()) {
        Logging.logInfo("default groups file not found - will create default default groups "
            + groupsFh.getPath(), LOGGER);
        InputStream is = getClass().getResourceAsStream(DEFAULT_GROUPS_FILE_NAME);

        try {
          if (is == null) {
            is = new FileInputStream("firstspirit/module/permission/" + DEFAULT_GROUPS_FILE_NAME);
          }
          groupsFh.getParent().mkDirs();
          groupsFh.save(is);
        } catch (Exception e) {
          Logging.logError("cannot write default default groups file to " + groupsFh.getPath(), e, LOGGER);
        }
      }

      // If the ini still does not exist, this returns without touching the timer or the groups.
      if (!fh.exists()) {
        Logging.logError("cannot read " + fh.getPath(), LOGGER);
        return;
      }

      // For example, on the first run _iniHash is 0 and the map is empty, so parsing always
      // happens; later, an unchanged CRC with loaded groups skips it.
      long hash = fh.getCrc();
      if ((_iniHash == hash) && (_groups != null) && !_groups.isEmpty()) {
        return;
      }

      // The finally block below restarts the timer with the possibly new interval, even when
      // parsing returns early because the documents entry is missing.
      stopTimer();
      try {
        Logging.logInfo("parsing property file " + fh.getPath(), LOGGER);
        // The hash is stored before parsing, so an unreadable ini is not parsed again on each tick
        // until its content changes.
        _iniHash = hash;

        Properties properties = new Properties();
        try (InputStream is = fh.load()) {
          properties.load(is);
        } catch (IOException e) {
          // Parsing continues with empty properties, which gives the default interval and a
          // missing documents entry.
          Logging.logError("cannot parse property file " + fh.getPath(), e, LOGGER);
        }

        try {
          // For example, "interval=30" gives 30000 ms and an absent entry gives 20000 ms; a
          // non-numeric value keeps the previous interval.
          _checkInterval = Integer.parseInt(properties.getProperty("interval", "20")) * 1000;
        } catch (NumberFormatException e) {
          Logging.logError("wrong property value for 'interval' " + properties.getProperty("interval")
              + " in property file " + fh.getPath(), e, LOGGER);
        }

        // The old map is replaced as a whole, so lookups during the rebuild see only the roots
        // added so far.
        _groups = new ConcurrentHashMap<>();
        String names = properties.getProperty("documents");
        if (names == null) {
          Logging.logError("missing documents definition in property file " + fh.getPath(), LOGGER);
          return;
        }

        // The names are comma-separated and trimmed, so "a, b" yields "a" and "b". A repeated name
        // replaces the root stored earlier under it.
        StringTokenizer st = new StringTokenizer(names, ",");
        while (st.hasMoreTokens()) {
          String name = st.nextToken().trim();

          // Passes the ini entries prefixed with "name." with that prefix removed.
          Map<String, Object> localProperties = getLocalProperties(name + '.', properties);
          final ServerGroupRoot root = new ServerGroupRoot(this,
              _environment.getConnection(),
              getBasePath(),
              name,
              localProperties);

          // A root with a script runs the script first and falls back to loading its groups and
          // users only if the script throws; any other root loads its groups and users directly.
          // The root is stored even if loading failed.
          if (root.hasScript()) {
            try {
              root.getScriptHandler().excuteScript();
            } catch (IOException e) {
              Logging.logError("Error executing script '" + name + "': " + e.getMessage(), e, LOGGER);
              try {
                root.load();
              } catch (IOException e2) {
                Logging.logError("Error loading groups '" + name + "': " + e2.getMessage(), e2, LOGGER);
              }
              if (root.getUsers() != null) {
                try {
                  root.getUsers().load();
                } catch (IOException e2) {
                  Logging.logError("Error loading users '" + root.getUsers().getFilePath() + "': "
                      + e2.getMessage(), e2, LOGGER);
                }
              }
            }
          } else {
            try {
              root.load();
            } catch (IOException e) {
              Logging.logError("Error loading groups '" + name + "': " + e.getMessage(), e, LOGGER);
            }
            if (root.getUsers() != null) {
              try {
                root.getUsers().load();
              } catch (IOException e) {
                Logging.logError("Error loading users '" + root.getUsers().getFilePath() + "': "
                    + e.getMessage(), e, LOGGER);
              }
            }
          }
          _groups.put(name, root);
        }
      } finally {
        startTimer();
      }
    } catch (IOException e) {
      Logging.logError("error during access config directory", e, LOGGER);
    }
  }

  @Override
  public FileSystem<?> getBasePath() {
    // The conf directory holds the ini, the default groups file and the files of the group roots.
    return _environment.getConfDir();
  }

  @Override
  public GroupRoot getRoot(String name) {
    ServerGroupRoot ret = null;
    if (name != null) {
      ret = _groups.get(name);
    }
    // Returns the wrapper's inner root, or null for a null or unknown name.
    return (ret != null) ? ret.getRoot() : null;
  }

  @Override
  public long getTimestamp(String name) {
    GroupRoot root = getRoot(name);
    if (root == null) {
      // An unknown name is reported as NullPointerException carrying the name.
      throw new NullPointerException("invalid name '" + name + '\'');
    }
    return root.getTimestamp();
  }

  @Override
  public String getGroupsXml(String name) {
    // Looks up the server wrapper directly; getRoot returns the inner root.
    ServerGroupRoot group = (name != null) ? _groups.get(name) : null;
    if (group != null) {
      return group.getRoot().toXML();
    } else {
      throw new IllegalArgumentException("No groups named '" + name + "' found!");
    }
  }

  @Override
  public String[] getAllGroupNames() {
    Set<String> names = _groups.keySet();
    return names.toArray(new String[0]);
  }

  @Override
  public GroupRoot[] getAllGroups() {
    Collection<GroupRoot> groups = new ArrayList<>(_groups.size());
    for (ServerGroupRoot wrapper : _groups.values()) {
      groups.add(wrapper.getRoot());
    }
    return groups.toArray(new GroupRoot[0]);
  }

  @Override
  public void reload(String name) {
    // Unknown names are ignored and load errors are only logged; GroupRootImpl.save calls this
    // after writing.
    final ServerGroupRoot root = _groups.get(name);
    if (root != null) {
      try {
        root.load();
      } catch (IOException e) {
        Logging.logError("couldn't load group!", e, LOGGER);
      }
    }
  }

  /**
   * Example: with prefix "a.", the entry "a.file=x" becomes "file" -> "x"; entries for other
   * documents are skipped.
   */
  private static Map<String, Object> getLocalProperties(String prefix, Properties properties) {
    Map<String, Object> result = new HashMap<>();
    for (Object o : properties.keySet()) {
      String key = (String) o;
      if (key.startsWith(prefix)) {
        String localKey = key.substring(prefix.length());
        String value = properties.getProperty(key);
        result.put(localKey, value);
      }
    }
    return result;
  }

  @Override
  public boolean accessAllowed(long projectId, String storeId, long elementId, long revisionId, boolean release, String operation, List<String> groups) {
    Project project = _environment.getConnection().getProjectById(projectId);
    // getPermissions throws IllegalArgumentException when the project does not exist.
    Permissions permissions = getPermissions(projectId, storeId, elementId, revisionId, release);

    return AccessImplUtil.checkSecureAccess(project, permissions, operation, groups);
  }

  @Override
  public Permissions getPermissions(long projectId, String storeId, long elementId, long revisionId, boolean release) {
    Project project = _environment.getConnection().getProjectById(projectId);

    if (project == null) {
      throw new IllegalArgumentException("Project " + projectId + " not found!");
    }
    UserService us = project.getUserService();
    // -1 selects the current user service; any other value selects that revision's user service.
    if (revisionId != -1) {
      us = project.getUserService(revisionId);
    }
    // storeId is mapped through Store.Type.forName, and release chooses between the release store
    // and the current store.
    Store store = us.getStore(Store.Type.forName(storeId), release);
    return AccessImplUtil.getSecurePermissions(project, store, elementId);
  }

}
