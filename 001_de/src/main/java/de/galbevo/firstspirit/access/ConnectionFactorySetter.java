package de.galbevo.firstspirit.access;

/**
 * Utility class that uses a backdoor to register a new {@link ConnectionFactory}
 * to the {@link ConnectionManager}.
 */
public final class ConnectionFactorySetter {
  private ConnectionFactorySetter() {
    // Throws so that even reflective instantiation fails; the class only offers the static setter.
    throw new IllegalStateException();
  }

  /**
   * Uses a backdoor to register a new {@link ConnectionFactory}
   * to the {@link ConnectionManager}.
   *
   * @param value the new {@code ConnectionFactory}
   */
  public static void setConnectionFactory(final ConnectionFactory value) {
    // Calls ConnectionManager.fs_access_183 directly, which is why this class sits in the same
    // package as ConnectionManager.
    ConnectionManager.setConnectionFactory(value);
  }
}
