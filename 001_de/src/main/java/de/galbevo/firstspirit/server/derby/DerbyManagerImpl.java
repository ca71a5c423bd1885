/*
 * Runs Apache Derby as the server's internal database. Starting points derby.system.home at the
 * host's data directory, turns on built-in authentication with a new admin password when that home
 * changes, optionally starts a network server, and subscribes to project events and server
 * backups. createDatabase registers one content layer per call, with an embedded JDBC URL and its
 * own Derby user created through the admin account. Project events shut down a project's database
 * on a helper thread, and deletion also drops its layers. Stopping unregisters the listeners,
 * stops the network server within ten seconds and then shuts down the whole embedded engine.
 */
package de.galbevo.firstspirit.server.derby;

import de.galbevo.common.base.Logging;
import de.galbevo.common.crypto.CryptoUtilities;
import de.galbevo.firstspirit.admin.database.LayerDTO;
import de.galbevo.firstspirit.io.InetAddressUtil;
import de.galbevo.firstspirit.manager.BackupManager;
import de.galbevo.firstspirit.manager.ContentManager;
import de.galbevo.firstspirit.manager.DerbyManager;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.AbstractManager;
import de.galbevo.firstspirit.server.backup.ServerBackupListener;
import de.galbevo.firstspirit.server.event.Event;
import de.galbevo.firstspirit.server.event.EventListener;
import de.galbevo.firstspirit.server.event.ProjectEvent;
import de.galbevo.firstspirit.server.event.TypeEventFilter;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.derby.drda.NetworkServerControl;
import org.apache.derby.jdbc.EmbeddedDriver;
import org.apache.derby.tools.sysinfo;

public final class DerbyManagerImpl extends AbstractManager
    implements DerbyManager, EventListener<ProjectEvent>, ServerBackupListener {

  /**
   * Written into every created layer as its jdbc.layerclass parameter.
   */
  public static final String INTETRNAL_DB_LAYER = "de.galbevo.or.impl.derby.DerbyLayer";
  private static final Class<DerbyManagerImpl> LOGGER = DerbyManagerImpl.class;
  private static final String PROP_HOME = "derby.system.home";
  private static final String PROP_AUTHENABLE = "derby.connection.requireAuthentication";
  private static final String PROP_AUTHPROVIDER = "derby.authentication.provider";
  private static final String PROP_USERPREFIX = "derby.user.";
  private static final String PROP_ADMINUSER = "admin";
  private static final String PROP_ERROR_FILE = "derby.stream.error.file";
  private static final String NAME_PREFIX = "derby";
  private final boolean _inMemory;
  /**
   * Stays null when the port is 0 or the start failed, and is reset after a successful shutdown;
   * startManager only does its work while this is null.
   */
  private NetworkServerControl _server;
  /**
   * Assigned only when startManager resets derby.system.home; createUser connects with this field,
   * while every shutdown path reads the password back from the system property.
   */
  private String _adminPassword;
  private static final String DERBY_DIR = "data";

  public DerbyManagerImpl() {
    this(false);
  }

  /**
   * When true, createDatabase builds memory: URLs instead of file paths under projects/.
   */
  public DerbyManagerImpl(boolean inMemory) {
    _inMemory = inMemory;
  }

  @Override
  public final void startManager() {
    Logging.logInfo("Derby Version " + sysinfo.getVersionString(), LOGGER);

    if (_server == null) {
      final ServerManager serverManager = getHost().getManager(ServerManager.class);
      final int port = serverManager.getIntProperty("internalDB.port");
      final String host = serverManager.getProperty("internalDB.host", "");

      final InetSocketAddress bindAddress;

      // Port 0 disables remote access, an empty host binds every local address, and otherwise the
      // first resolved address of the host is used; for example host "" and port 1527 gives a
      // wildcard bind on 1527.
      if (port == 0) {
        Logging.logInfo("remote access to internal database switched off", LOGGER);
        bindAddress = null;
      } else if (host.length() == 0) {
        Logging.logInfo("binding internal database to port " + port + '\'', LOGGER);
        bindAddress = new InetSocketAddress(port);
      } else {
        Logging.logInfo("binding internal database to '" + host + ':' + port + '\'', LOGGER);
        try {
          bindAddress = new InetSocketAddress(InetAddressUtil.getHostAddresses(host).first(), port);
        } catch(UnknownHostException e) {
          // Aborts the start before any Derby property is touched.
          throw new IllegalStateException(e);
        }
      }

      String derbyHome = System.getProperty(PROP_HOME);
      final String derbyPath = new File(getHost().getBaseDir(), DERBY_DIR).getAbsolutePath();
      // Compares the absolute path of <baseDir>/data with the current property; only when they
      // differ are the authentication properties and a new admin password set, otherwise the
      // existing values stay in place.
      if(derbyPath.equals(derbyHome)) {
        Logging.logInfo("derby.system.home is " + derbyPath, LOGGER);
      } else {
        // derby.system.home is out of sync, set to new system home on current server instance
        try {
          derbyHome = derbyPath;
          System.setProperty(PROP_HOME, derbyHome);
          Logging.logInfo("derby.system.home set to " + derbyPath, LOGGER);

          // Derby reads these system properties when the engine boots; with BUILTIN, users are
          // defined by derby.user.<name> properties.
          System.setProperty(PROP_AUTHENABLE, "true");
          System.setProperty(PROP_AUTHPROVIDER, "BUILTIN");
          // The admin password is regenerated on each fresh setup and lives only in this field and
          // the system property.
          _adminPassword = createPassword();
          // Defines the user "admin" with the generated password.
          System.setProperty(PROP_USERPREFIX + PROP_ADMINUSER, _adminPassword);
          // Sends Derby's error stream to <baseDir>/log/fs-database.log.
          System.setProperty(PROP_ERROR_FILE,
              new File(getHost().getBaseDir(), "log" + File.separator + "fs-database.log").getAbsolutePath());
        } catch(Exception e) {
          // Returning here skips the network server, super.startManager and both listener
          // registrations.
          Logging.logError("Derby disabled! Cannot set System-Properties for Derby - " + e, e, LOGGER);
          return;
        }
      }

      if(bindAddress != null) {
        try {
          _server = new NetworkServerControl(bindAddress.getAddress(), bindAddress.getPort());
          _server.start(null);
        } catch(Exception e) {
          Logging.logError("Cannot start Derby database server - " + e, e, LOGGER);
          // A failed network start leaves the manager running with embedded access only.
          _server = null;
        }
      }
      // Listeners are registered only after Derby and the base manager are started.
      super.startManager();

      // listen to project events
      getManager(EventManager.class).addEventListener(new TypeEventFilter(Event.EventType.PROJECT), this);

      // register us as backup listener
      getManager(BackupManager.class).addServerBackupListener(this);
    }
  }

  @Override
  public final void stopManager() {
    super.stopManager();
    // Listeners are removed first, so that no project event or backup triggers another shutdown
    // while stopping.
    getManager(BackupManager.class).removeServerBackupListener(this);
    getManager(EventManager.class).removeEventListener(this);

    if (_server != null) {
      int maxShutdownTime = 10;
      // The shutdown runs on its own thread so that a hanging network server cannot block
      // stopManager for longer than maxShutdownTime.
      final ExecutorService shutdownExecutor = Executors.newSingleThreadExecutor();
      final Future<?> future = shutdownExecutor.submit(new Runnable() {
        @Override
        public void run() {
          try {
            _server.shutdown();
            // Cleared only after a successful shutdown; on failure the field keeps the old
            // instance.
            _server = null;
            Logging.logInfo("Derby network server shut down", LOGGER);
          } catch(Exception e) {
            Logging.logError("Cannot shutdown derby network server - " + e, e, LOGGER);
          }
        }
      });
      try {
        // On interruption, a failure or a timeout the problem is only logged, and stopping
        // continues with the engine shutdown.
        future.get(maxShutdownTime, TimeUnit.SECONDS);
      } catch(InterruptedException e) {
        Logging.logError("Cannot shut down derby database - " + e, e, LOGGER);
      } catch(ExecutionException e) {
        Logging.logError("Cannot shut down derby database - " + e.getCause(), e.getCause(), LOGGER);
      } catch(TimeoutException e) {
        Logging.logError("Cannot shut down derby database - timout after " + maxShutdownTime + "s", LOGGER);
      }
    }

    // Runs whether or not a network server existed, so embedded databases are always closed.
    shutdownDerby();
    Logging.logInfo("Derby stopped", LOGGER);
  }

  @Override
  public final String getName() {
    return "DerbyManager";
  }

  @Override
  public Class<?> getManagerInterface() {
    return DerbyManager.class;
  }

  @Override
  public void backupPrepare(long backupTimeout) {
    // shutdown derby for consistent file backup
    try {
      // An empty database name with shutdown=true stops the whole engine so that its files can be
      // copied; Derby reports even a successful shutdown as an SQLException, so the exception is
      // ignored.
      DriverManager.getConnection("jdbc:derby:;shutdown=true", PROP_ADMINUSER, getAdminPassword());
    } catch(SQLException e) {
      // ignore
    }
  }

  @Override
  public void backupDone() {
  }

  public int getPriority() {
    return 100;
  }

  @Override
  public void onEvent(final ProjectEvent event) {
    // Deactivated and unloaded projects only close their database; a deleted project also loses
    // its layers; other operations are ignored.
    switch(event.getOperation()) {
      case PROJECT_DEACTIVATED:
      case PROJECT_UNLOADED:
        shutdownDatabase(event.getProjectId());
        break;
      case PROJECT_DELETED:
        shutdownDatabase(event.getProjectId());
        deleteDatabaseLayers(event.getProjectId());
        break;
      default:
        break;
    }
  }

  public final String[] getDatabases() {
    // Always empty, whatever databases exist.
    return new String[0];
  }

  @Override
  public String createDatabase(final long projectId) {
    final ContentManager contentManager = getHost().getManager(ContentManager.class);
    // For example project 42 gives the prefix "derby_project42_".
    final String layerNamePrefix = NAME_PREFIX + "_project" + projectId + '_';

    // check if prefix is already in use, count number upwards until a free combination is found
    final int dbID = getUniqueDbId(layerNamePrefix);

    // If derby_project42_0 and derby_project42_1 exist, dbID is 2, giving layer derby_project42_2
    // and user user2.
    final String layerName = layerNamePrefix + dbID;

    final String path;
    // Every layer of a project points at the same database; only the layer name, user and password
    // differ per dbID. The file path is relative to derby.system.home.
    if(_inMemory) {
      path = "memory:" + "project_" + projectId;
    } else {
      path = "projects/" + "project_" + projectId + '/' + NAME_PREFIX;
    }
    // create=true makes the first connection create the database.
    final String url = "jdbc:derby:" + path + ";create=true";
    final String user = "user" + dbID;
    final String pw = createPassword();
    final LayerDTO layerDTO = new LayerDTO(layerName);
    layerDTO.setParameter("jdbc.layerclass", INTETRNAL_DB_LAYER);
    layerDTO.setParameter("jdbc.DRIVER", EmbeddedDriver.class.getName());
    layerDTO.setParameter("jdbc.URL", url);
    layerDTO.setParameter("jdbc.USER", user);
    layerDTO.setParameter("jdbc.PASSWORD", pw);
    // Each layer gets a pool of exactly one connection.
    layerDTO.setParameter("jdbc.POOLMAX", "1");
    layerDTO.setParameter("jdbc.POOLMIN", "1");
    try {
      // The user is created before the layer is registered. createUser reports failure only
      // through its return value; the layer is not added if the user was not created.
      if(!createUser(url, user, pw)) {
        throw new RuntimeException("Cannot create Derby database user");
      }
      contentManager.addLayer(layerDTO);
    } catch(RuntimeException e) {
      // Runtime exceptions pass through unchanged; checked ones from addLayer are wrapped below.
      throw e;
    } catch(Exception e) {
      throw new RuntimeException("Cannot create Derby database", e);
    }

    return layerName;
  }

  private int getUniqueDbId(final String layerNamePrefix) {
    final List<String> layerNames =
        Arrays.asList(getManager(ContentManager.class).getLayerNames());
    int i = 0;
    // Returns the smallest free suffix, so gaps are reused: with _0 and _2 present the result is
    // 1.
    while(layerNames.contains(layerNamePrefix + i)) {
      i++;
    }
    return i;
  }

  /**
   * Returns "p" plus two random 64-bit values in hex.
   */
  private static String createPassword() {
    // Long.toHexString drops leading zeros, so the password length varies up to 33 characters; a
    // value of 31 contributes only "1f".
    return "p" + Long.toHexString(CryptoUtilities.getSecureRandom().nextLong())
        + Long.toHexString(CryptoUtilities.getSecureRandom().nextLong());
  }

  private boolean createUser(final String url, final String user, final String password) {
    try {
      // Instantiating the embedded driver makes the engine available to DriverManager again, also
      // after a full engine shutdown.
      EmbeddedDriver.class.newInstance();
      // Connects as admin and stores derby.user.<user> as a database-level property, for example
      // derby.user.user2; the commit makes that user persistent.
      final Connection con = DriverManager.getConnection(url, PROP_ADMINUSER, _adminPassword);
      final PreparedStatement st = con.prepareStatement(
          "CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('" + PROP_USERPREFIX + user + "', '" + password + "')");
      try {
        st.execute();
        con.commit();
      } finally {
        st.close();
      }
    } catch(Exception ex) {
      Logging.logError("Cannot create Derby database user - " + ex, ex, LOGGER);
      // Every failure is reduced to false, which createDatabase turns into a RuntimeException.
      return false;
    }
    return true;
  }

  private void deleteDatabaseLayers(final long projectId) {
    // Same prefix as createDatabase; the trailing underscore keeps project 4's prefix
    // "derby_project4_" from matching "derby_project42_0".
    final String layerNamePrefix = NAME_PREFIX + "_project" + projectId + '_';
    final ContentManager cm = (ContentManager) getHost().getManager("ContentManager");
    for(final String layerName : cm.getLayerNames()) {
      if(layerName.startsWith(layerNamePrefix)) {
        Logging.logInfo("deleting database layer '" + layerName + "', project " + projectId + " has been deleted",
            LOGGER);
        cm.deleteLayer(layerName);
      }
    }
  }

  /**
   * Shutdown specific Derby database. Does not work for In-Memory databases. Waits at most
   * 30 seconds for the shutdown.
   *
   * @param projectId ID of the project to close the database for.
   */
  private static void shutdownDatabase(long projectId) {
    // A daemon thread cannot keep the JVM alive if the shutdown hangs.
    final Thread thread = new Thread(new ShutdownDatabase(projectId), "ShutdownDerby[" + projectId + ']');
    thread.setDaemon(true);
    thread.start();

    // wait 30 seconds
    try {
      // After the 30 seconds the method simply returns with the thread still running; the thread
      // is interrupted only when the join itself throws, for example because the caller was
      // interrupted.
      thread.join(30000);
    } catch(Exception e) {
      Logging.logError("couldn't shutdown derby database for project " + projectId +", interrupt thread.",
          e, LOGGER);
      thread.interrupt();
    }
  }

  private static String getAdminPassword() {
    // Read from the system property rather than the field, so it works on every instance that
    // shares the JVM's Derby settings.
    return System.getProperty(PROP_USERPREFIX + PROP_ADMINUSER);
  }

  private static void shutdownDerby() {
    try {
      DriverManager.getConnection("jdbc:derby:;shutdown=true", PROP_ADMINUSER, getAdminPassword());
    } catch (SQLException e) {
      // XJ015 is Derby's state for a successful engine shutdown; any other state is dropped
      // without logging.
      if ("XJ015".equals(e.getSQLState())) {
        Logging.logInfo("All derby databases shut down", LOGGER);
      }
    }
  }

  /**
   * Shuts down one project's file database; it is run on its own thread by shutdownDatabase.
   */
  private static class ShutdownDatabase implements Runnable {
    private final long _projectId;

    private ShutdownDatabase(final long projectId) {
      _projectId = projectId;
    }

    @Override
    public void run() {
      // Matches the relative file path built by createDatabase, resolved here against
      // derby.system.home.
      final String path = "projects/" + "project_" + _projectId + '/' +
          NAME_PREFIX;
      final File derbyDir = new File(System.getProperty(PROP_HOME), path).getAbsoluteFile();

      final File[] files = derbyDir.listFiles();

      // Skips databases that were never created on disk, such as in-memory ones or empty
      // directories.
      if (derbyDir.isDirectory() && files != null && files.length > 0) {

        Connection connection = null;
        try {
          // Derby signals a successful single-database shutdown with an SQLException, so the catch
          // branch is the usual outcome and is logged as info.
          connection = DriverManager.getConnection("jdbc:derby:" + path + ";shutdown=true", PROP_ADMINUSER,
              getAdminPassword());
          Logging.logInfo("internal database for project id=" + _projectId + " successfully shut " +
              "down", LOGGER);
        } catch (SQLException e) {
          Logging.logInfo("internal database for project id=" + _projectId + " shut down - "
              + e.getMessage(), LOGGER);
        } finally {
          try {
            if(connection != null) {
              connection.close();
            }
          } catch(SQLException e) {
            // ignore
          }
        }
      }
    }
  }
}
