package de.galbevo.firstspirit.access;

import java.io.Serializable;

/**
 * Interacting with the asynchronous action on the server.
 *
 * @param <T>  Type of ActionProgress for the given action
 * @param <R>  Type of result returned by the action
 *
 * @see de.galbevo.firstspirit.access.project.ProjectPackage#startExport
 * @see de.galbevo.firstspirit.access.project.ProjectPackage#startImport
 *
 */
public interface ServerActionHandle<T extends ActionProgress, R extends Serializable> {
	/**
	 * Returns the name of the action.
	 * This is used for GUI feedback
	 */
	@SuppressWarnings("UnusedDeclaration")
	String getActionName();

	/**
	 * Returns Id of action
	 */
	int getActionId();

	/**
	 * Returns current progress of action.
	 *
	 * @param wait true if the call blocks until a new progress object is
	 *             available
	 */
	T getProgress(boolean wait) throws ServerActionNotFoundException;

	/**
	 * Checks if the action was started and throws an exception if it hasn't.
	 */
	void checkAndThrow() throws Exception;

	/**
	 * Returns result that was returned by the executing action.
	 * If the action is still running the call blocks until the action has returned the result.
	 *
	 * @throws ServerActionNotFoundException  if given action does not exist on server
	 * @throws Exception  on action execution errors
	 *
	 * @return result of the action in form of a {@link Serializable} object
	 */
	R getResult() throws Exception;

	/**
	 * Returns result that was returned by the executing action.
	 *
	 * @param wait  if true the method will block until the action returnes a result
	 *
	 * @throws ServerActionNotFoundException  if given action does not exist on server
	 * @throws Exception  on action execution errors
	 *
	 * @return result of the action in form of a {@link Serializable} object or <code>null</code> if this action hasn't finished yet and <code>wait</code> is <code>false</code>
	 */
	R getResult(boolean wait) throws Exception;

	/**
	 * Asks the server to stop or disconnect the following action.
	 * If the action already finished nothing happens.
	 *
	 * @return  progress object of the action, wrapping the disconnected action
	 *
	 * @throws ServerActionNotFoundException  if the given action does not exist (anymore) on the server
	 */
	T cancelAction() throws ServerActionNotFoundException;

	/**
	 * Returns whether this action is still running on the server ({@code false} if already finished or disconnected).
	 *
	 * @throws ServerActionNotFoundException  if the given action does not exist (anymore) on the server
	 * @return true if running, false otherwise
	 */
	boolean isRunning() throws ServerActionNotFoundException;
}
