package de.galbevo.firstspirit.server.event;

import de.galbevo.firstspirit.server.sessionmanagement.Session;

/**
 * Event which is fired when session state is modified - server-wide.
 *
 */
public interface SessionEvent extends Event {

	/**
	 * Operations for which a SessionEvent is fired.
	 */
	static enum Operation {
		/**
		 * Is fired as soon as a new session is created.
		 */
		SESSION_CREATED,

		/**
		 * Is fired as soon as a session has to be removed.
		 */
		SESSION_REMOVED,

		/**
		 * Is fired as soon as a connection has been bound to the session.
		 */
		SESSION_BIND,

		/**
		 * Is fired as soon as a connection has been unbound from the session.
		 */
		SESSION_UNBIND
	}

	/**
	 * Return the operation performed on the session.
	 *
	 * @return operation performed on the session
	 */
	Operation getOperation();

	/**
	 * Returns the id of the project, this event has been triggered in.
	 * If the id is less or equal zero, this operation has been done in the
	 * server scope.
	 *
	 * @return the id of the project, this event has been triggered in
	 */
	long getProjectId();

	/**
	 * Gets the id of the session, the event has been triggered in.
	 *
	 * @return id of the session, the event has been triggered in
	 */
	long getSessionId();

	/**
	 * Gets the id of our user (that one we're running as).
	 *
	 * @return id of our user
	 */
	long getUserId();

	/**
	 * Returns the type of the session.
	 *
	 * @return type of the session
	 */
	Session.Type getSessionType();

}
