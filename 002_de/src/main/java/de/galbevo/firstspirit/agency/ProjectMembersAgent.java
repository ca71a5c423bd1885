package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Group;

import java.util.Collection;
import java.util.List;

/**
 * This agent provides information about members of a project.
 */
public interface ProjectMembersAgent {

  /**
   * The type of the project members agent.
   */
  SpecialistType<ProjectMembersAgent> TYPE = new SpecialistType<ProjectMembersAgent>() {
  };

  /**
   * Lookup all groups of a project.
   *
   * @return The groups having at least minimal access to the project.
   */
  List<Group> getGroups();

  /**
   * Lookup all users of a project.
   *
   * @return The users having at least minimal access to the project.
   */
  List<User> getUsers();

  /**
   * Retrieve a user by login.
   *
   * @param login the users login
   * @return null if the user was not found.
   */
  User getUserByLogin(String login);

  /**
   * Retrieve a group by name.
   *
   * @param name the groups name
   * @return null if the group was not found.
   */
  Group getGroupByName(String name);

  /**
   * Returns the collection of groups for a user than have access to the specific project.
   *
   * @param user the user to use for this method
   * @return null if the user has not been found
   */
  Collection<Group> getUserGroups(User user);

}
