package de.galbevo.firstspirit.ui.views.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * A view can implement this aspect to indicate, that is it
 * capable of performing a refresh and that it may or may not
 * do so.
 */
@SuppressWarnings("unused")
public interface Refreshable {
	/**
	 * {@link AspectType} for this {@link Refreshable}.
	 */
	AspectType<Refreshable> TYPE = new AspectType<Refreshable>() {
	};

	/**
	 * Refreshes the view; with force set, the refresh is carried out even if the view would
	 * otherwise decline it.
	 */
	void refresh(boolean force);

	/**
	 * Tells whether the view is currently able to refresh.
	 */
	boolean isRefreshable();
}
