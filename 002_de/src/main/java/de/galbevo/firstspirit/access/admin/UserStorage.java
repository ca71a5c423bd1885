package de.galbevo.firstspirit.access.admin;

import de.galbevo.firstspirit.access.DuplicateUserException;
import de.galbevo.firstspirit.access.User;

import java.util.List;

/**
 * This interface allows to create and access to a user.
 * @see de.galbevo.firstspirit.access.ServerServices
 */
public interface UserStorage {

  /**
   * User properties which user lists can be ordered by.
   * 
   *
   */
  enum Order {
    /** Orders by abbreviation. */
    ABBREVIATION,
    /** Orders by E-Mail. */
    EMAIL,
    /** Orders by id. */
    ID,
    /** Orders by login. */
    LOGIN,
    /** Orders by name. */
    NAME
  }

  /**
   * Creates and stores a new user object with the given data.
   *
   * @param newUserId  the new user id
   * @param newUserName  the new user name
   * @return created user object
   * @throws DuplicateUserException if a user with a similar login name already exists.
   * @see de.galbevo.firstspirit.server.usermanagement.User
   */
  User createUser(final String newUserId, final String newUserName) throws DuplicateUserException;

  /**
   * Returns a list of all active users available in the system.
   *
   * @return the full list of all active users
   */
  List<User> getUsers();

  /**
   * Returns a sorted list of all active users available in the system.
   *
   * @param order              user property used for the order operation.
   * @param orderAscending     true for an ascending, false for a descending order.
   * @return the full list of all active users
   */
  List<User> getUsers(final Order order, final boolean orderAscending);

  /**
   * Returns a list of all disabled users available in the system.
   *
   * @return the full list of all disabled users
   */
  List<User> getDeactivatedUsers();

  /**
   * Returns a sorted list of all disabled users available in the system.
   *
   * @param order              user property used for the order operation.
   * @param orderAscending     true for an ascending, false for a descending order.
   * @return the full list of all disabled users
   */
  List<User> getDeactivatedUsers(final Order order, final boolean orderAscending);

  /**
   * Returns a list of all active users matching a pattern.
   *
   * @param pattern            search pattern for the desired activated users.
   * @return the full list of all activated users
   */
  List<User> findUsers(final String pattern);

  /**
   * Returns a sorted list of all active users matching a pattern.
   *
   * @param pattern            search pattern for the desired activated users.
   * @param order              user property used for the order operation.
   * @param orderAscending     true for an ascending, false for a descending order.
   * @return the full list of all activated users
   */
  List<User> findUsers(final String pattern, final Order order, final boolean orderAscending);

  /**
   * Updates the user data in the persistent store.
   *
   * @param user
   *          the user object
   * @see de.galbevo.firstspirit.server.usermanagement.User
   * @see #getUserByID(long)
   */
  void setUser(final User user);

  /**
   * Remove a user from the System.
   *
   * @param user
   *           user to delete
   * @return true, if user could be deleted, false otherwise.
   * @throws UserOperationNotAllowedException if the user could not be deleted.
   */
  boolean removeUser(final User user);

  /**
   * Returns the user object with the given id.
   *
   * @param id the id of the user which should be returned
   * @return the user object
   * @see de.galbevo.firstspirit.server.usermanagement.User
   */
  User getUserByID(final long id);

  /**
   * Returns the users with the given ids.
   *
   * @param ids the user ids
   * @return the user objects
   * @see de.galbevo.firstspirit.server.usermanagement.User
   */
  List<User> getUsersByID(final Long[] ids);

  /**
   * Returns a user having the given login.
   *
   * @param login the login name of the user which should be returned
   * @return user with the given loginName
   */
  User getUserByLogin(final String login);

  /**
   * Reloads all users.
   */
  void refreshUsers();
}
