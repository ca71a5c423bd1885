package de.galbevo.firstspirit.agency;

/**
 * Internal manager broker that provides access to managers.<br>
 */
public interface ManagerBroker {
  /**
   * Specialist type used to request this broker.
   */
  SpecialistType<ManagerBroker> TYPE = new SpecialistType<ManagerBroker>() {};

  /**
   * Returns the manager of the specified {@link Class}.
   * @param type a manager {@link Class}
   * @param <T> the manager type
   * @return the manager
   */
  <T> T getManager(Class<T> type);

}
