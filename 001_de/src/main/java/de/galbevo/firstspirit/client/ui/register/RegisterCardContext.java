/*
 * Handle for one register card: its configuration and open/close state.
 */
package de.galbevo.firstspirit.client.ui.register;

public interface RegisterCardContext {

	RegisterCardConfiguration getConfiguration();

	boolean isOpen();

	void open();

	void close();
}
