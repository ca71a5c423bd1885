/*
 * Hands out a new URL builder on every call, and each builder is bound to the connection given at
 * construction.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.Connection;

/**
 * Default implementation of {@link ClientUrlAgent}.
 *
 * <p>Client URLs are used by WebEdit and the JavaClient.</p>
 */
public class ClientUrlAgentImpl implements ClientUrlAgent {

  private final Connection _connection;

  public ClientUrlAgentImpl(final Connection connection) {
    this._connection = connection;
  }

  @Override
  public <T extends ClientUrlBuilder<?>> T getBuilder(final ClientType<T> clientType) {
    // The type is matched against the two constants by equals, and any other type raises
    // IllegalArgumentException; cast then returns the builder as the caller's T.
    if (ClientType.JAVACLIENT.equals(clientType)) {
      return clientType.cast(new JavaClientUrlBuilderImpl(_connection));
    } else if (ClientType.WEBEDIT.equals(clientType)) {
      return clientType.cast(new WebeditUrlBuilderImpl(_connection));
    } else {
      throw new IllegalArgumentException("Unsupported client type '" + clientType + "'");
    }
  }
}
