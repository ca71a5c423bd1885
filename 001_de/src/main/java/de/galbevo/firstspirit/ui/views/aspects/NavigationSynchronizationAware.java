package de.galbevo.firstspirit.ui.views.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Provides synchronization between navigation context and view.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public interface NavigationSynchronizationAware {
	/**
	 * {@link AspectType} for this {@link NavigationSynchronizationAware}.
	 */
	AspectType<NavigationSynchronizationAware> TYPE = new AspectType<NavigationSynchronizationAware>() {
	};

	/**
	 * Triggers synchronization between the navigation and this view.
	 */
	void synchronizeNavigation(boolean synchronize);
}
