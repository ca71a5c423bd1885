package de.galbevo.firstspirit.ui.views.aspects;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.aspects.AspectType;

import javax.swing.JComponent;

/**
 * Holds any {@link JComponent} that should be added as navigation context.
 */
public interface NavigationContextAware {
	/**
	 * {@link AspectType} for this {@link NavigationContextAware}.
	 */
	AspectType<NavigationContextAware> TYPE = new AspectType<NavigationContextAware>() {
	};

	/**
	 * Returns the kind of store that this navigation context exists in.
	 */
	Store.Type getStoreType();

	/**
	 * Returns the navigation context {@link JComponent}.
	 */
	JComponent getComponent();

	/**
	 * To be called if the display language has changed.
	 */
	void onDisplayLanguageChange();

	/**
	 * Toggles whether the navigation context should be able to be seen.
	 */
	void show(boolean show);

	/**
	 * Hides the navigation context.
	 */
	void hide();

	/**
	 * Returns whether the navigation context is currently showing or not.
	 */
	boolean isShowing();
}
