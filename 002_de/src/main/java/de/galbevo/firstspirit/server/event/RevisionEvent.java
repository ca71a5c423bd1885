package de.galbevo.firstspirit.server.event;

import de.galbevo.storage.Revision;

/**
 * Event which is fired whenever a revision state changes, i.e.
 * whenever a revision is committed or aborted.
 */
public interface RevisionEvent extends Event {
	/**
	 * Which operation has been performed for the revision?
	 */
	static enum Operation {
		/**
		 * Lifecycle of a revision: created, then either committed, aborted or timed out.
		 */
		REVISION_CREATED,
		REVISION_COMMITTED,
		REVISION_ABORTED,
		/**
		 * Ending state when the revision was neither committed nor aborted in time.
		 */
		REVISION_TIMEOUT
	}

	/**
	 * Returns the id of the project in which the revision has been created.
	 *
	 * @return the id of the project
	 */
	long getProjectId();

	/**
	 * Returns the revision which triggered the event.
	 *
	 * @return the revision which triggered the event
	 */
	Revision getRevision();

	/**
	 * Returns the operation which has been performed on the revision.
	 *
	 * @return the operation which has been performed on the revision
	 */
	Operation getOperation();
}
