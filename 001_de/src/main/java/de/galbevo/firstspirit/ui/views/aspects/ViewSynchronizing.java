package de.galbevo.firstspirit.ui.views.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Allows a view to be synchronized.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public interface ViewSynchronizing {
	/**
	 * {@link AspectType} for this {@link ViewSynchronizing}.
	 */
	AspectType<ViewSynchronizing> TYPE = new AspectType<ViewSynchronizing>() {
	};

	/**
	 * Triggers a synchronization of this view.
	 */
	void synchronize() throws Veto;
}
