package de.galbevo.firstspirit.access.store.templatestore.gom;

/**
 * Implemented by GOM elements that may be hidden.
 */
public interface GomHideable {

	/**
	 * Returns true, if the GOM element is hidden.
	 */
	boolean isHidden();
}
