package de.galbevo.firstspirit.ui.common;

/**
 * Implemented by objects that can refresh their own state on request.
 */
public interface Updateable {
	/**
	 * Refresh whatever must be refreshed
	 */
	void update();
}
