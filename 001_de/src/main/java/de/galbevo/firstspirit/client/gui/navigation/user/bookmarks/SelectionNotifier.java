package de.galbevo.firstspirit.client.gui.navigation.user.bookmarks;

import de.galbevo.common.util.ConcurrentHashSet;
import de.galbevo.firstspirit.client.bookmark.Bookmark;

import java.util.Set;

/**
 * Notifier class for bookmark selection changes.
 *
 */
public class SelectionNotifier {

	/**
	 * The concurrent set lets listeners be added while a notification is running, and adding the
	 * same listener twice still registers it only once.
	 */
	private final Set<Listener> _listeners = new ConcurrentHashSet<Listener>();

	/**
	 * Sets the selection for this notifier.
	 *
	 * @param bookmark the bookmark to be selected
	 */
	public void setSelection(Bookmark bookmark) {
		// Listeners are called on the caller's thread in no fixed order, and a null bookmark is
		// passed on unchanged.
		for (Listener listener : _listeners) {
			listener.onSelectionChanged(bookmark);
	 	}
	}

	public void addSelectionListener(Listener listener) {
		_listeners.add(listener);
	}

	/**
	 * Listener interface to be notified about changes of the selected bookmark.
	 *
	 */
	public static interface Listener {
		/**
		 * Called when the selected bookmark changes.
		 *
		 * @param selectedBookmark The currently selected {@link Bookmark}.
		 */
		void onSelectionChanged(Bookmark selectedBookmark);
	}


}
