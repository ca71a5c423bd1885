package de.galbevo.firstspirit.server.event;

/**
 * Event which is fired when something is changed on server-level.
 */
public interface ServerEvent extends Event {

	/**
	 * Operations for which a server event is fired.
	 */
	enum Operation {
		/**
		 * After the server configuration has been changed.
		 */
		CONFIGURATION_CHANGED,
		/**
		 * After the presentation channels configuration has been changed.
		 */
		PRESENTATION_CHANNELS_CHANGED
	}

	/**
	 * Returns the operation which has been performed.
	 *
	 * @return the operation which has been performed.
	 */
	Operation getOperation();

}
