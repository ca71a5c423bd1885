package de.galbevo.firstspirit.agency;

/**
 * Represents an agent that can be used to encrypt and decrypt passwords.
 */
public interface PasswordAgent {

	/**
	 * The specialist type of the PasswordAgent.
	 */
	public static final SpecialistType<PasswordAgent> TYPE = new SpecialistType<PasswordAgent>() {
	};

	/**
	 * Returns {@code true} if password encryption is enabled,
	 * {@code false} otherwise.
	 *
	 * @return {@code true} if password encryption is enabled,
	 *         {@code false} otherwise.
	 */
	boolean isPasswordEncryptionEnabled();

	/**
	 * Tests whether the given password is in fact an encrypted password.
	 * If the password encryption is not enabled this method may return
	 * strange results
	 *
	 * @param password the password to test
	 * @return {@code true} iff the given string represents an encrypted password
	 * @see #isPasswordEncryptionEnabled()
	 */
	boolean isEncryptedPassword(String password);

	/**
	 * Tests whether there is a registered key with a higher priority than
	 * the key used for the given password.
	 *
	 * @param password the password to test
	 * @return {@code true} iff there exist a higher priority key
	 * @see #isPasswordEncryptionEnabled()
	 */
	boolean isHigherPriorityKeyAvailableForPassword(String password);

	/**
	 * Encrypts the given password with the currently configured
	 * password encryption algorithm and returns the encrypted value.
	 *
	 * @param usage      A string describing the purpose of usage, e.g. {@code SystemProperty:jdbc.password}
	 * @param plainPassword The password to encrypt.
	 * @return The encrypted password.
	 */
	String encryptPassword(String usage, String plainPassword);

	/**
	 * Decrypts the given encrypted password with the currently configured
	 * password encryption algorithm and returns the decrypted value.
	 *
	 * @param usage           A string describing the purpose of usage, e.g. {@code SystemProperty:jdbc.password}
	 * @param encryptedPassword The password to decrypt.
	 * @return The decrypted password.
	 */
	String decryptPassword(String usage, String encryptedPassword);

}
