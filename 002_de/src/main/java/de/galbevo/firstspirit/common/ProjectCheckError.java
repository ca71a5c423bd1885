package de.galbevo.firstspirit.common;

/**
 * This exception is thrown, if project data cannot be transfered because of errors.
 * 
 */
public class ProjectCheckError extends CMSException {

	private static final long serialVersionUID = -2987577133416222889L;

	/**
	 * This may be null if the caller passed null.
	 */
	private String m_checkLog;

	/**
	 * Creates an instance of this error object.
	 *
	 * @param message The error message.
	 * @param checkLog The check log.
	 */
	public ProjectCheckError(String message, String checkLog) {
		super(message);
		m_checkLog = checkLog;
	}

	/**
	 * Returns the check log.
	 * @return The check log.
	 */
	public String getCheckLog() {
		return m_checkLog;
	}
}
