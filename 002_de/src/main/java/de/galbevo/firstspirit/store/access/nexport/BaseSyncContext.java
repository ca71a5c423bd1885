package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.store.access.nexport.sync.ElementSourceInfo;
import de.galbevo.firstspirit.store.access.nexport.sync.GlobalExportSourceInfo;
import de.galbevo.firstspirit.store.access.nexport.sync.NameGid;

import java.io.Closeable;
import java.util.Collection;

/**
 * Base context object for the synchronization of projects. Gives access to the project along with
 * resource access methods for synchronization resources.
 *
 */
public interface BaseSyncContext extends ManagerProvider, Closeable {

  /**
   * Returns the user service associated with this context.
   *
   * @return the user service
   */
  UserService getUserService();

  /**
   * Gets the current project associated with this sync context.
   *
   * @return the current project
   */
  Project getProject();

  /**
   * Gets the identifier used to address the project in the server.
   *
   * @return the server project identifier
   */
  String getServerProjectIdentifier();

  /**
   * Gets the server connection for this context.
   *
   * @return the server connection
   */
  ServerConnection getConnection();

  /**
   * Gets element source information.
   *
   * @return the source information
   */
  Collection<ElementSourceInfo> getElementSourceInfos();

  /**
   * Get content-type independent element source information
   *
   * @return content-type independent element source information
   */
  Collection<ElementSourceInfo> getEntitySourceInfos();

  /**
   * Gets global source information set.
   *
   * @return the source information
   */
  Collection<GlobalExportSourceInfo> getGlobalSourceInfos();

  /**
   * Gets the name-gid pair for the given name and global identifier.
   *
   * @param name The declared name
   * @param gid The global identifier of the element
   * @return A matching name-gid-pair
   */
  NameGid getNameGid(String name, String gid);

  /**
   * Logs the message with the "debug" log level.
   *
   * @param message the message
   * @param level the class to log for
   */
  void logDebug(String message, Class<?> level);

  /**
   * Logs the message with the "info" log level.
   *
   * @param message the message
   * @param level the class to log for
   */
  void logInfo(String message, Class<?> level);

  /**
   * Logs the message with the "warning" log level.
   *
   * @param message the message
   * @param level the class to log for
   */
  void logWarning(String message, Class<?> level);

  /**
   * Logs the message with the "error" log level.
   *
   * @param message the message
   * @param level the class to log for
   */
  void logError(String message, Class<?> level);

  /**
   * Logs the message and exception with the "error" log level.
   *
   * @param message the message
   * @param t the exception
   * @param level the class to log for
   */
  void logError(String message, Throwable t, Class<?> level);

  /**
   * Add an object implementing the {@link Closeable} interface to this context.
   * 
   * @param closeable
   *          The object to be closed.
   */
  void addCloseable(Closeable closeable);

  /**
   * Gets an attribute by its name.
   *
   * @param name The attribute's name
   * @return The attribute
   */
  Object getAttribute(String name);

  /**
   * Sets an attribute by name
   *
   * @param name The name of the attribute
   * @param value The value
   */
  void setAttribute(String name, Object value);
}
