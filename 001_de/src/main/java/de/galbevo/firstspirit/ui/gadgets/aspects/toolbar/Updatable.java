package de.galbevo.firstspirit.ui.gadgets.aspects.toolbar;

/**
 * Implementations must be capable of updating themselves according to their specification (for example, enable/disable
 * buttons).
 */
public interface Updatable {

	/**
	 * Update the implementation.
	 */
	void update();

}
