package de.galbevo.firstspirit.client.datatransfer;

/**
 * This for User approved exceptions.
 */

public class VetoableTransferException extends RuntimeException {
	/**
	 * Constructor.
	 *
	 * @param message message text
	 */
	public VetoableTransferException(final String message) {
		super(message);
	}

	/**
	 * The serial version is fixed, so serialized instances stay compatible when the class changes.
	 */
	private static final long serialVersionUID = -1;
}
