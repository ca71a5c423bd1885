/*
 * Returns the user from the connection given at construction.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.User;

/**
 * Implementation of {@link UserAgent}.
 */
public class UserAgentImpl implements UserAgent {

  private final Connection _connection;

  public UserAgentImpl(final Connection connection) {
    _connection = connection;
  }

  @Override
  public User getUser() {
    // Asks the connection on every call; nothing is stored here.
    return _connection.getUser();
  }
}
