package de.galbevo.firstspirit.access;

import de.galbevo.firstspirit.access.admin.FontStorage;
import de.galbevo.firstspirit.access.admin.ProjectStorage;
import de.galbevo.firstspirit.access.admin.ScriptEngineRegistry;
import de.galbevo.firstspirit.access.admin.UserStorage;
import de.galbevo.firstspirit.access.database.Layer;
import de.galbevo.firstspirit.access.schedule.ScheduleStorage;
import de.galbevo.firstspirit.common.TimeoutException;
import de.galbevo.or.ConnectionConfiguration;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipFile;

/**
 * Access to the administration services and tools.
 *
 */
public interface AdminService {
  /**
   * This method returns access to all projects.
   *
   * @return the ProjectStorage object
   */
  ProjectStorage getProjectStorage();

  /**
   * This method returns access to all users.
   *
   * @return the UserStorage object
   */
  UserStorage getUserStorage();

  /**
   * Returns the schedule storage.
   *
   * @return the ScheduleStorage object
   */
  ScheduleStorage getScheduleStorage();

  /**
   * Returns the font storage access.
   *
   * @return the FontStorage object
   */
  FontStorage getFontStorage();

  /**
   * Returns the ScriptEngineRegistry of the server.
   *
   * @return the server script engine registry
   */
  ScriptEngineRegistry getScriptEngineRegistry();

  /**
   * This method returns the server configuration.
   *
   * @return the server configuration
   */
  @Deprecated
  ServerConfiguration getServerConfiguration();

  /**
   * Retrieves the database layers used in the given FirstSpirit archive.
   *
   * @param zipFile the FirstSpirit archive to get the database layers.
   * @return the database layers used in the archive.
   * @throws IOException In case of import errors.
   * @see Layer
   */
  String[] getUsedLayers(ZipFile zipFile) throws IOException;

  /**
   * Creates a language.
   *
   * @param name         the name of the language.
   * @param abbreviation should be e.g. deDE for German in Germany.
   * @return the newly created language.
   */
  Language createLanguage(String name, String abbreviation);

  /**
   * Creates a language with the given locale.
   *
   * @param name         the name of the language.
   * @param abbreviation the abbreviation of this language.
   * @param translation  the locale of the language.
   * @return the newly created language.
   */
  Language createLanguage(String name, String abbreviation, Locale translation);

  /**
   * Changes an existing language.
   *
   * @param language the language to apply to server
   */
  void setLanguage(Language language);

  /**
   * Deletes a language.
   *
   * @param language the language to delete
   */
  void deleteLanguage(Language language);

  /**
   * Retrieves the language with the specified abbreviation
   *
   * @param abbreviation the language abbreviation
   * @return the language or <code>null</code> if no such abbreviation was found
   */
  Language getLanguage(String abbreviation);

  /**
   * Returns a List of all languages.
   *
   * @return the list of the Language objects.
   */
  List<Language> getLanguages();


  /**
   * Returns a registered database layer.
   *
   * @param jndiPath path of the database layer, e.g. "Database"
   * @return the layer interface
   */
  Layer getDatabaseLayer(String jndiPath);

  /**
   * Returns all registered database layers.
   *
   * @return an array of all the database layers.
   */
  Layer[] getDatabaseLayers();

  /**
   * Create a new database layer.
   *
   * @param jndiPath JNDI name of the layer to create (e.g. "Database")
   * @return the newly created database layer.
   * @see AdminService#setDatabaseLayer(Layer)
   */
  Layer createDatabaseLayer(String jndiPath);

  /**
   * Create a new database layer with the given configuration.
   *
   * @param layer the layer to create
   * @see AdminService#setDatabaseLayer(Layer)
   */
  void createDatabaseLayer(Layer layer);

  /**
   * Tests a database connection configuration.
   *
   * @param configuration the connection configuration to check.
   * @throws SQLException if the database connection cannot be established or is not valid
   * @see #createDatabaseLayer(Layer)
   */
  void testDatabaseLayer(ConnectionConfiguration configuration) throws SQLException;

  /**
   * Removes a database layer from the server.
   *
   * @param jndiPath a valid JNDI path: e.g. "Database"
   */
  void removeDatabaseLayer(String jndiPath);

  /**
   * Removes a database layer from the server.
   *
   * @param layer the database layer
   */
  void removeDatabaseLayer(Layer layer);

  /**
   * Applies the database layer configuration.
   *
   * @param layer the database layer
   */
  void setDatabaseLayer(Layer layer);

  /**
   * Performs a server stop.
   */
  void stopServer();

  /**
   * Performs a server restart.
   */
  void restartServer();

  /**
   * Creates a new direct connection to this server.
   *
   * @return the {@link Connection} object of the new connection.
   */
  Connection getConnection();

  /**
   * Returns a server information via JMX.
   *
   * @param objName   object name
   * @param attribute name of attribute
   * @param useCache  <code>true</code> for using cached result, <code>false</code> for retrieving a fresh result
   * @return the resulting data or <code>null</code> if not found.
   */
  Object getServerInfo(String objName, String attribute, boolean useCache);

  /**
   * Indicates whether an MBean in a server is an instance of the specified class.
   * The object name can be used with {@link #getServerInfo(String, String, boolean)} to get any attribute
   * from that mbean.
   *
   * @param objectName The object name of the MBean to be tested
   * @param className  class name
   * @return <code>true</code> if the MBean specified is an instance of the specified class, <code>false</code> otherwise.
   */
  boolean isMBeanInstanceOf(String objectName, String className);

  /**
   * Performing a pre-backup routine, usually for live-backups.
   *
   * @param maxBlockTime maximum time to wait
   * @throws TimeoutException if a still running operation blocks the invocation
   * @see #serverBackupDone()
   */
  void serverBackupPrepare(long maxBlockTime, long blockIfBusy) throws TimeoutException;

  /**
   * Stops the backup mode.
   *
   * @see #serverBackupPrepare(long, long)
   */
  void serverBackupDone();

  /**
   * Blocks the server for the given <code>maxBlockTime</code> in preparation of a server stop.
   *
   * @param maxBlockTime the maximum time to block
   * @return {@code true} on success.
   */
  @Deprecated
  boolean stopMaintenance(long maxBlockTime);
}
