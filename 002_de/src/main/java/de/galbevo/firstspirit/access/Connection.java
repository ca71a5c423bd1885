package de.galbevo.firstspirit.access;

import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.MaximumNumberOfSessionsExceededException;
import de.galbevo.firstspirit.server.authentication.AuthenticationException;

import java.io.Closeable;
import java.io.IOException;

/**
 * A Connection is used by the client to establish a session to the
 * FirstSpirit server.
 *
 */
public interface Connection extends Closeable, ServicesBroker {

  /**
   * Establishes a connection to the FirstSpirit server.
   *
   * @throws IOException                   if the connection setup failed due to communication problems
   * @throws AuthenticationException       if the connection setup failed due to a server authentication error
   * @throws MaximumNumberOfSessionsExceededException if maximum number of sessions has been reached
   */
  void connect() throws IOException, AuthenticationException, MaximumNumberOfSessionsExceededException;

  /**
   * Returns true, if the connection to the server is established.
   *
   * @return true, if the connection to the server is established.
   */
  boolean isConnected();

  /**
   * Closes the connection to the server.
   *
   * @throws IOException             if communication problems arise or internal errors occur
   */
  void disconnect() throws IOException;

  /**
   * Returns the host name or IP address of the FirstSpirit server.
   *
   * @return the host name or IP address of the FirstSpirit server.
   */
  String getHost();

  /**
   * Returns the port of the FirstSpirit server.
   *
   * @return the port of the FirstSpirit server.
   */
  int getPort();

  /**
   * Returns the connection mode.
   *
   * @return the connection mode.
   */
  int getMode();

  /**
   * Returns the servlet zone of the FirstSpirit server.
   *
   * @return the servlet zone of the FirstSpirit server.
   */
  String getServletZone();

  /**
   * Returns the SpecialistsBroker of this connection.
   *
   * @return the SpecialistsBroker.
   */
  SpecialistsBroker getBroker();

  /**
   * Returns all Projects that are available for the logged-in user.
   *
   * @return all Projects that are available for the logged-in user.
   */
  Project[] getProjects();

  /**
   * Returns a Project with the given name.
   *
   * @param name the name of the requested project.
   * @return the project object.
   */
  Project getProjectByName(String name);

  /**
   * Returns a Project with the given ID.
   *
   * @param id the requested project's ID.
   * @return the project object.
   */
  Project getProjectById(long id);

  /**
   * Returns the user object of the logged-in person.
   *
   * @return the user object of the current user.
   * @throws InvalidSessionException if the session has expired
   */
  User getUser() throws InvalidSessionException;

  /**
   * Returns the service with the given name.
   *
   * @param name the name of the service
   * @return the service
   * @throws ServiceNotFoundException if the service cannot be found
   */
  Object getService(String name) throws ServiceNotFoundException;

  /**
   * Returns a newly generated ticket for authenticating a client.
   *
   * @return a ticket
   */
  String createTicket();

  /**
   * Returns a newly generated ticket for authenticating a client.
   *
   * @param singleUse Whether to use the ticket only once.
   * @return a ticket
   */
  String createTicket(boolean singleUse);

  /**
   * Removes a ticket from the server.
   * Any attempts to connect with this ticket afterwards will fail.
   *
   * @param ticket the ticket to remove
   */
  void removeTicket(String ticket);

  /**
   * Creates a new remote connection to a server defined by the {@code config}
   * and based on parameters of this connection.
   *
   * @param config the remote Project configuration
   * @return the Connection representing the new remote connection.
   * @throws AuthenticationException           if the authentication fails.
   * @throws IOException                if a communication error occurs.
   * @throws MaximumNumberOfSessionsExceededException if maximum number of sessions has been reached
   * @see RemoteProjectConfiguration
   */
  Connection getRemoteConnection(RemoteProjectConfiguration config) throws IOException, AuthenticationException, MaximumNumberOfSessionsExceededException;

  /**
   * This method returns whether this connection is on remote site.
   *
   * @return whether this connection is on remote site or not.
   */
  boolean isRemote();

  /**
   * Returns the handler notified of exceptions.
   *
   * @return the handler
   */
  ExceptionHandler getExceptionHandler();

  /**
   * This method can be used to specialize the way exceptions are handled.
   *
   * @param handler The handler to be executed.
   */
  void setExceptionHandler(ExceptionHandler handler);

  /**
   * This method returns access to the server configuration.
   *
   * @return the ServerConfiguration object
   */
  ServerConfiguration getServerConfiguration();

  /**
   * Access to the classloader used for this connection.
   *
   * @return the classloader used for connections.
   */
  ClassLoader getClassLoader();
}
