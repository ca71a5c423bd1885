package de.galbevo.firstspirit.client.clipboard;

import de.galbevo.firstspirit.access.Public;

import java.awt.datatransfer.Transferable;
import java.util.EventListener;

/**
 * This interface defines access to the clipboard.
 */
public interface ClipboardMonitor extends Public {

	/**
	 * Stops the clipboard monitoring.
	 */
	void stop();

	/**
	 * Starts the clipboard monitoring.
	 */
	void start();

	/**
	 * Registers a listener to receive clipboard events.
	 * @param listener the listener to register
	 */
	void addListener(final ClipboardListener listener);

	/**
	 * Unregisters a listener which has been registered before.
	 * @param listener the listener to unregister
	 */
	void removeListener(final ClipboardListener listener);

	/**
	 * The clipboard event.
	 */
	public interface ClipboardEvent {

		/**
		 * Returns the clipboard content.
		 * @return the clipboard content
		 */
		Transferable getTransferable();

	}

	/**
	 * Listens on {@link de.galbevo.firstspirit.client.clipboard.ClipboardMonitor.ClipboardEvent}s.
	 *
	 * @see de.galbevo.firstspirit.client.clipboard.ClipboardMonitor
	 * @see de.galbevo.firstspirit.client.clipboard.ClipboardMonitor.ClipboardEvent
	 */
	public interface ClipboardListener extends EventListener {

		/**
		 * Called when a clipboard change occurs.
		 * @param event the clipboard event
		 */
		void onEvent(final ClipboardEvent event);

	}

}
