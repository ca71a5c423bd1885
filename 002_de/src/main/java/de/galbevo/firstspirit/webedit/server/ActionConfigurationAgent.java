package de.galbevo.firstspirit.webedit.server;

import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.agency.SpecialistType;

/**
 * An Agent (client-server specialist) for the action configuration section of webedit.
 */
public interface ActionConfigurationAgent {

  /** Type of this {@link ActionConfigurationAgent}. */
  SpecialistType<ActionConfigurationAgent> TYPE = new SpecialistType<ActionConfigurationAgent>() {};

  /**
   * Reads the project's current action configuration.
   */
  ActionConfiguration get();

  /**
   * Replaces the stored configuration. Throws LockException if the project cannot be locked.
   */
  void set(ActionConfiguration actionConfiguration) throws LockException;
}
