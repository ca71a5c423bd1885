package de.galbevo.firstspirit.ui.gadgets.aspects.transfer;

/**
 * Signals that a transfer (drop, paste) could not be handled; the message is shown to the user.
 */
public class TransferException extends Exception {

	private static final long serialVersionUID = 0L;

	/**
	 * The message reaches the user, so it should be readable text.
	 */
	public TransferException(final String message) {
		super(message);
	}

	public TransferException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
