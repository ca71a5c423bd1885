package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.User;

/**
 * Agent implementation to access the current {@link User}.
 */
public interface UserAgent {

  /**
   * The type of this type of agent.
   */
  SpecialistType<UserAgent> TYPE = new SpecialistType<UserAgent>() {};

  /**
   * Returns the current {@link User}.
   *
   * @return the current user.
   */
  User getUser();
}
