package de.galbevo.firstspirit.ui.views;

/**
 * Callback to handle the result of asynchronous operations.
 */
public interface AsyncCallback
{
	/**
	 * Called upon successful execution.
	 */
	void onSuccess();

	/**
	 * Called upon unsuccessful execution.
	 * 
	 * @param throwable an exception indicating the failure cause.
	 */
	void onFailure(final Throwable throwable);
}
