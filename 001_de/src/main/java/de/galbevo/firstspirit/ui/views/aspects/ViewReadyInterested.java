package de.galbevo.firstspirit.ui.views.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Enables a view to react on the ready signal thrown by a view
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public interface ViewReadyInterested {
	/**
	 * {@link AspectType} for this {@link ViewReadyInterested view}.
	 */
	AspectType<ViewReadyInterested> TYPE = new AspectType<ViewReadyInterested>() {
	};

	/**
	 * Will be invoked after a {@link ViewReadyInterested view} has finished loading.
	 */
	void onReady();
}
