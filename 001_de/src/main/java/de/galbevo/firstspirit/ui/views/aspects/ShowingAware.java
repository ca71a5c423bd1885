package de.galbevo.firstspirit.ui.views.aspects;

import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.client.gui.tabbing.TabContext;

/**
 * Enables a view to react on being shown or hidden
 */
public interface ShowingAware {
	/**
	 * {@link AspectType} for this {@link ShowingAware view}.
	 */
	AspectType<ShowingAware> TYPE = new AspectType<ShowingAware>() {
	};

	/**
	 * Will be invoked before a View will be shown.
	 * With this method you can extend any view by some preparing code.
	 *
	 * @throws Veto to prevent the view from being shown
	 */
	void onBeforeShow(final TabContext tabContext) throws Veto;

	/**
	 * Called after the view was shown.
	 */
	void onAfterShow();

	/**
	 * Throwing a Veto here prevents the view from being hidden.
	 */
	void onBeforeHide() throws Veto;

	/**
	 * Called after the view was hidden.
	 */
	void onAfterHide();

	/**
	 * Default adapter class implementation of this showing aware.
	 */
	@SuppressWarnings("unused")
	class Adapter implements ShowingAware {
		/**
		 * All adapter methods are empty, so by default showing and hiding are never vetoed.
		 */
		@Override
		public void onBeforeShow(final TabContext tabContext) throws Veto {
		}

			@Override
			public void onAfterShow() {
			}

		@Override
		public void onBeforeHide() throws Veto {
		}

		@Override
		public void onAfterHide() {
		}
	}
}
