package de.galbevo.firstspirit.ui.common.accessrequest.event;

/**
 * Loads the data needed for an access request.
 */
@FunctionalInterface
public interface AccessRequestDataLoader {

	/**
	 * Loads the data.
	 */
	void load();
}
