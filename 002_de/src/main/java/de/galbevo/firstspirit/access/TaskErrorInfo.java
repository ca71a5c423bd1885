package de.galbevo.firstspirit.access;

import de.galbevo.firstspirit.workflow.model.Activity;

/**
 * Information about the cause of a task's error state.
 *
 */
public interface TaskErrorInfo
{
	/**
	 * User object, that caused the error state.
	 *
	 * @return User object, that caused the error state.
	 */
	User getUser();

	/**
	 * User login, that caused the error state.
	 *
	 * @return user login, that caused the error state.
	 */
	String getUserLogin();

	/**
	 * User name, that caused the error state.
	 *
	 * @return user name, that caused the error state.
	 */
	String getUserName();

	/**
	 * User comment, that caused the error state.
	 *
	 * @return user comment, that caused the error state.
	 */
	String getComment();

	/**
	 * Throwable, caused the error state.
	 *
	 * @return throwable, caused the error state.
	 */
	Throwable getThrowable();

	/**
	 * Error information.
	 *
	 * @return error information.
	 */
	String getErrorInfo();

	/**
	 * Returns the activity ID caused the error state.
	 *
	 * @return the activity ID caused the error state.
	 */
	long getErrorActivityId();

	/**
	 * Returns the activity object caused the error state.
	 *
	 * @return the activity object caused the error state.
	 */
	Activity getErrorActivity();
}
