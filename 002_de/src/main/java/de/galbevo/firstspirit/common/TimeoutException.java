package de.galbevo.firstspirit.common;

import de.galbevo.common.HideJavaDoc;

import java.io.IOException;

/**
 * A {@link java.io.IOException} that signals one of the following cases:
 * <ul>
 * <li>A network timeout has
 * occurred (e.g. a RMI call on {@link de.galbevo.firstspirit.access.Transaction#lock} or {@link de.galbevo.firstspirit.access.Transaction#commit()}. Repeat the timely limited call later or try to increase the timeout using
 *     {@link de.galbevo.firstspirit.access.AdminService#setTimeOutTime}.)</li>
 * <li>The timeout itself has expired without entering any RMI call (e.g. by using {@link de.galbevo.firstspirit.access.Transaction#registerEvent} or {@link de.galbevo.firstspirit.access.Transaction#commit()}).
 *     Close the transaction and decide whether to start again.</li>
 * </ul>
 */
public class TimeoutException extends IOException {

	/**
	 * Creates a new TimeoutException with a detailed message.
	 *
	 * @param message the detailed message
	 */
	@HideJavaDoc
	public TimeoutException(String message) {
		// The message is the only state kept, so callers cannot tell a network timeout from an
		// expired transaction timeout except by the text.
		super(message);
	}
}
