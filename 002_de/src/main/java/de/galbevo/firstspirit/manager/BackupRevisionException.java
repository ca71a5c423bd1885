package de.galbevo.firstspirit.manager;

/**
 * An exception to be thrown in restore actions, when backups are not reflecting the desired revision state
 * of the store.
 */
public class BackupRevisionException extends IllegalArgumentException {

	/**
	 * Creates a new instance of this type containing the given message.
	 * @param message The message to be set for the exception.
	 */
	public BackupRevisionException(final String message) {
		// This extends IllegalArgumentException, so it is unchecked, and callers that catch
		// IllegalArgumentException will also catch it.
		super(message);
	}
}
