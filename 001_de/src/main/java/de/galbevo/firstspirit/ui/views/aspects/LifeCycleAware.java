package de.galbevo.firstspirit.ui.views.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Enables a view to react on the close initiated by the user
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public interface LifeCycleAware {
	/**
	 * {@link AspectType} for this {@link LifeCycleAware view}.
	 */
	AspectType<LifeCycleAware> TYPE = new AspectType<LifeCycleAware>() {
	};

	/**
	 * Will be invoked before a View will be closed.
	 * If any tasks have to be executed before closing a view, this method can be used.
	 */
	void onBeforeAbort();

	/**
	 * Default adapter class implementation of this life cycle aware.
	 */
	class Adapter implements LifeCycleAware {
		/**
		 * Does nothing by default, so closing goes ahead without any extra work.
		 */
		@Override
		public void onBeforeAbort() {
		}
	}
}
