package de.galbevo.firstspirit.ui.views.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Enables a view to react on the store operation initiated by the user
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public interface StoringAware {
	/**
	 * {@link AspectType} for this {@link StoringAware view}.
	 */
	AspectType<StoringAware> TYPE = new AspectType<StoringAware>() {
	};

	/**
	 * Will be invoked before a View will store its changed data.
	 */
	void onBeforeStore() throws Veto;

	/**
	 * Will be invoked after any data of the view have been stored.
	 * See {@link #onBeforeStore()}.
	 */
	void onAfterStore();

	/**
	 * Default adapter class implementation of this storing aware.
	 */
	class Adapter implements StoringAware {
		/**
		 * Never vetoes, so by default storing always goes ahead.
		 */
		@Override
		public void onBeforeStore() throws Veto {
		}

		@Override
		public void onAfterStore() {
		}
	}
}
