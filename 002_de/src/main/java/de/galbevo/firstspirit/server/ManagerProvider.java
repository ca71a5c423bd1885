package de.galbevo.firstspirit.server;

/**
 * Anything that provides instances of manager objects derived from the {@link de.galbevo.firstspirit.server.CMSManager} base class
 * must implement this interface.</br>
 * Instances are intended to be used by {@link de.galbevo.firstspirit.access.store.ObjectStore}s and {@link de.galbevo.firstspirit.io.Agent}s
 * for accessing manager objects.</br>
 * </br>
 * After an {@link de.galbevo.firstspirit.access.Connection} to the FirstSpirit™ server has been established
 * you can get a manager provider by using {@link de.galbevo.firstspirit.access.Connection#getManagerProvider()}.
 *
 * @see de.galbevo.firstspirit.access.store.ObjectStore
 * @see de.galbevo.firstspirit.io.Agent
 */
public interface ManagerProvider {

  /**
   * Returns the manager that is registered under the given name.
   *
   * @param name The name of the manager to return.
   *
   * @return The manager that is registered under the given name.
   */
  Object getManager(final String name) throws ManagerNotFoundException;

  /**
   * Returns the manager that implements (or matches) the given manager interface.
   *
   * @param <T> The manager interface type
   *
   * @param managerInterface the manager interface
   *
   * @return The manager that is registered for the given interface.
   *
   * @see de.galbevo.firstspirit.access.Connection#getManager(Class)
   */
  <T> T getManager(final Class<T> managerInterface) throws ManagerNotFoundException;
}
