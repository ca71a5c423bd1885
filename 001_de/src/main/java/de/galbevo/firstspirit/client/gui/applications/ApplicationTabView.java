package de.galbevo.firstspirit.client.gui.applications;

import de.galbevo.firstspirit.client.gui.tabbing.TabView;

/**
 * An Application tab view.
 *
 * @param <T> The type of the application.
 * @see TabView
 */
public interface ApplicationTabView<T> extends TabView {
	/**
	 * Returns the application opened in this view.
	 *
	 * @return the application.
	 */
	T getApplication();
}
