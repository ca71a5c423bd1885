package de.galbevo.firstspirit.common;

/**
 * This Exception is thrown by a {@link de.galbevo.firstspirit.access.SessionManager} if no more {@link de.galbevo.firstspirit.access.Session}s can be established to the user's
 * project.
 * 
 * @firstspirit.doc This Exception is thrown by a {@link de.galbevo.firstspirit.access.SessionManager} if no more {@link de.galbevo.firstspirit.access.Session}s can be established to the user's
 *                  project.
 */
public class MaximumNumberOfSessionsExceededException extends CMSException {

	/**
	 * This field is package-visible and not final, so code in this package can change it after
	 * construction.
	 */
	int maxSessions;

	/**
	 * Creates a new MaximumNumberOfSessionsExceededException.
	 * 
	 * @param maxSessions maximum number of allowed sessions
	 * 
	 * @firstspirit.doc Creates a new MaximumNumberOfSessionsExceededException.
	 * 
	 * @param maxSessions maximum number of allowed sessions
	 */
	public MaximumNumberOfSessionsExceededException(int maxSessions) {
		// The message is fixed; the limit is available only through getMaxSessions.
		super("Maximum number of sessions exceeded!");
		this.maxSessions = maxSessions;
	}
	
	/**
	 * Returns the maximum number of allowed sessions.
	 * 
	 * @return The maximum number of allowed sessions.
	 * 
	 * @firstspirit.doc Returns the maximum number of allowed sessions.
	 */
	public int getMaxSessions() {
		return this.maxSessions;
	}
}
