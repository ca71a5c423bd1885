package de.galbevo.firstspirit.access.schedule;

/**
 * <p>FileTarget interface.</p>
 *
 */
public interface FileTarget extends DeployTarget
{


	/**
	 * <p>getAppendDateToDirectoryName.</p>
	 *
	 * @return a boolean.
	 */
	boolean getAppendDateToDirectoryName();


	/**
	 * <p>setAppendDateToDirectoryName.</p>
	 *
	 * @param appendDateToDirectoryName a boolean.
	 */
	void setAppendDateToDirectoryName( boolean appendDateToDirectoryName );


}
