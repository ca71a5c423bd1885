package de.galbevo.firstspirit.client.gui;

/**
 * The Interface FormLockListner.
 * 
 * Interface that allows to interfere state of a locked form. 
 */
public interface FormLockListner
{

	/**
	 * On lock which fires when the lock changed to true (locked instance).
	 *
	 * @param control the control
	 */
	void onLock(final FormLockAware control);
}
