/*
 * Argument-free callback that ChangeSupport fires after each update or clear.
 */
package de.galbevo.firstspirit.ui.common;

public interface SignalListener {
	public void onEvent();
}
