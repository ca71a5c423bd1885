package de.galbevo.firstspirit.manager;

/**
 * Defines the possible encryption keys used for password obfuscating.
 * When trying to deobfuscate a password multiple keys can be tried.
 *
 */
public enum PasswordEncryptionKey {
  // note that the order of this enum values is important to keep backward compatibility
  OBFUSCATION,
  /**
   * Constants may only be appended. Reordering or inserting changes the priorities that priority()
   * and get() exchange.
   */
  FILE,
  ENVIRONMENT;

  /**
   * Gets a unique priority value independant from the key itself.
   *
   * @return  the priority used for comparing multiple keys
   */
  public int priority() {
    return ordinal();
  }

  /**
   * Returns the encryption key with the priority <code>p</code>
   *
   * @param p the priority of the returned enum
   * @return the encryption key with the priority <code>p</code>
   */
  public static PasswordEncryptionKey get(final int p) {
    // Inverse of priority(). A value outside 0 to 2 throws ArrayIndexOutOfBoundsException.
    return values()[p];
  }

}
