package de.galbevo.firstspirit.store.access.nexport.operations;

/**
 * Receives progress of the named steps of an import; setStepsListener rejects null.
 */
public interface StepsListener {
	/**
	 * Called when {@code actionName} starts.
	 *
	 * @param actionName the action's name
	 */
	void onStart(String actionName);

	/**
	 * Called when {@code actionName} stops.
	 *
	 * @param actionName the action's name
	 */
	void onStop(String actionName);

	/**
	 * Called to inform the listener about states changes regarding
	 * {@code actionName}'s progress.
	 *
	 * @param actionName the action's name
	 * @param percent the progress of this particular action in
	 *        percent (0% - 100%)
	 */
	void onProgressChange(String actionName, int percent);

	/**
	 * Called to inform the listener about state changes to
	 * {@code actionName}.
	 *
	 * @param actionName the action's name
	 * @param info an info string about the state change
	 */
	void onStateChange(String actionName, String info);
}
