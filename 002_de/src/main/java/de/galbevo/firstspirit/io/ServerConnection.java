package de.galbevo.firstspirit.io;

import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.InvalidSessionException;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.common.ClassMapper;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.server.ManagerProvider;

/**
 * Interface to the FirstSpirit Server.
 */
public interface ServerConnection extends Connection, ManagerProvider
{
  /**
   * Returns the object that is used for communication with the server. It
   * depends on the implementation of this method in the implementing class
   * if the ServerConnection is still valid. See the related documentation.
   *
   * @return The object that is used for communication with the FirstSpirit server.
   * @deprecated should not be used from FirstSpirit Developer
   */
  @Deprecated
  CMSClientServerInterface getServerConnection();

  /**
   * Determines a matching user service for this server connection and the given project.
   * <p/>
   * If for the project is no user service configured, the project is a remote project or the current user
   * has not enough rights to retrieve the user service, an implementation without any functionality will
   * be returned.
   * <p/>
   * See {@link de.galbevo.firstspirit.access.UserService} for further documentation.
   *
   * @param project the project for session specific user service access
   * @return a <b>non null</b> implementation of the {@link UserService} interface, never <code>null</code>.
   */
  UserService determineUserService(Project project);

  /**
   * Returns the internal id of the session.
   *
   * An InvalidSessionException occurs if the session is not valid
   * anymore.
   *
   * @return The id of the session.
   * @throws InvalidSessionException
   *           If the session is not valid.
   */
  long getSessionId () throws InvalidSessionException;

  /**
   * Returns the internal id of the session, or null if this ServerConnection does not back up a session.
   *
   * An InvalidSessionException occurs if the session is not valid
   * anymore.
   *
   * @return The id of the session or null.
   * @throws InvalidSessionException
   *           If the session is not valid.
   */
  Long getLongSessionId () throws InvalidSessionException;


  /**
   * Returns the ClassMapper for this ServerConnection.
   *
   * @return the ClassMapper for this ServerConnection.
   */
  ClassMapper getClassMapper();

  /**
   * {@inheritDoc}
   * <p/>
   * Get a manager by its name.
   *
   * @param managerName name of the manager to retrieve
   * @return the manager.
   */
  @Override
  Object getManager( final String managerName );

  /**
   * Returns a factory for creating OrSessions with the correct class loading.
   */
  OrSessionFactory getOrSessionFactory();

  /**
   * Returns the server version number.
   *
   * @return the server version number. Returns null if the version
   *         is not known for the client or connected server.
   */
  String getServerVersion();

  /**
   * Access to the server. This method provides a way to find out if the
   * server is still alive.
   *
   * @throws IOError
   *           If the server is not accessible.
   * @throws InvalidSessionException
   *           If the session is not valid.
   */
  void ping () throws IOError, InvalidSessionException;

  /**
   * Register a client service object on the server for interprocess
   * communication. The service is referenced using the serviceClass as an
   * identifier, therefore for any serviceClass only one service can be
   * registered.
   * <p/>
   * <b>Attention:</b>
   * The serviceClass parameter describes the name of the service
   * interface. The registering process will be terminated immediately
   * if the provided interface is not implemented by the service object.
   *
   * @param serviceClass
   *          The service interface to use for registration.
   * @param service
   *          The service object to register.
   */
  <T> void registerClientService ( final Class<T> serviceClass, final T service );

  /**
   * Returns the service registered for the given service interface, or null.
   */
  <T> T getClientService ( final Class<T> serviceClass );

  /**
   * Revoke a service by a previously registered service object.
   *
   * @param service
   *          The previously registered service object.
   */
  <T> void unregisterClientService ( final T service );

  /**
   * Returns the config name of the remote project to which this client is connected. If this client is not connected
   * to a remote project, a local project is returned. In this case, this method returns the name of this local project.
   *
   * @return the config name of the remote project.
   */
  public String getRemoteProjectConfigurationName();

  /**
   * Returns the security manager used for server backed {@link FileSystem}s.
   *
   * @return the security manager
   */
  de.galbevo.firstspirit.access.SecurityManager getSecurityManager();

  /**
   * Sets a {@link de.galbevo.firstspirit.access.SecurityManager} for server backed {@link FileSystem}s.
   * This should only be done in modules.
   * @param securityManager that should be used
   */
  void setSecurityManager ( de.galbevo.firstspirit.access.SecurityManager securityManager );
}
