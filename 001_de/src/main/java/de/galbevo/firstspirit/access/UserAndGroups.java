package de.galbevo.firstspirit.access;

import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.agency.ProjectMembersAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserAgent;

import java.util.Collection;
import java.util.Collections;

/**
 * Value object holding a user and its groups. Either field can be null when the broker lacks the
 * matching specialist.
 */
public class UserAndGroups {
  public final User user;
  public final Collection<Group> groups;

  /**
   * Creates a new value object.
   *
   * @param user   the user of interest.
   * @param groups the groups of interest.
   */
  private UserAndGroups(final User user, final Collection<Group> groups) {
    this.user = user;
    // The groups are wrapped in a read-only view, so they cannot be changed through this object.
    // Changes to the passed collection still show through the view. Null stays null and does not
    // become an empty collection.
    this.groups = groups == null ? null : Collections.unmodifiableCollection(groups);
  }

  /**
   * Retrieves the current user and its groups from the given specialistsBroker.
   * If a specialist is missing in the corresponding context, the respective field of the result is {@code null}.
   *
   * @param specialistsBroker the broker to retrieve the current user and its groups from.
   * @return the current user and its groups from the given specialistsBroker.
   */
  public static UserAndGroups from(final SpecialistsBroker specialistsBroker) {
	final UserAgent agent = specialistsBroker.requestSpecialist(UserAgent.TYPE);
	final User user;
	final Collection<Group> groups;
    // Without a UserAgent, the groups are not looked up either, so both fields are null.
    if (agent == null) {
      user = null;
      groups = null;
    } else {
      user = agent.getUser();
      final ProjectMembersAgent projectMembersAgent = specialistsBroker.requestSpecialist(ProjectMembersAgent.TYPE);
      if (projectMembersAgent == null) {
        groups = null;
      } else {
        groups = projectMembersAgent.getUserGroups(user);
      }
   }
   return new UserAndGroups(user, groups);
  }
}
