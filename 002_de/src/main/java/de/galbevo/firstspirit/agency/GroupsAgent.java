package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Group;

import java.util.Collection;

/**
 * Delivers information about FirstSpirit {@link Group}s and their membership of {@link User}s.
 */
@Deprecated
public interface GroupsAgent {

  /**
   * Like the interface itself, the type key is deprecated.
   */
  @Deprecated
  public static final SpecialistType<GroupsAgent> TYPE = new SpecialistType<GroupsAgent>() {};

  /**
   * Returns a list of {@link Group}s to which the given user belongs.
   * 
   * @param user The user to examine.
   * @return A possibly empty Collection of {@code Group}s, never {@code null}.
   */
  @Deprecated
  Collection<Group> getUserGroups(User user);
}
