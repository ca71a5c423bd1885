package de.galbevo.firstspirit.server.event;

import java.io.Serializable;

/**
 * Event object fired by the {@link de.galbevo.firstspirit.manager.EventManager#fireEvent(Event)}
 * method when editing projects.
 *
 */
public interface ProjectEvent extends Event {

	/**
	 * The name of a boolean attribute, which an operation listener may use to deactivate all schedule
	 * entries of a project.
	 */
	String DEACTIVATE_SCHEDULE_ENTRIES_ATTRIBUTE = "DEACTIVATE_SCHEDULE_ENTRIES";

	/**
	 * Indicates the operation which was performed on a project.
	 *
	 */
	enum Operation {
		/**
		 * After creating a project.
		 */
		PROJECT_CREATED,
		/**
		 * After locking a project exclusively.
		 */
		PROJECT_LOCKED,
		/**
		 * After unlocking a project from exclusive access.
		 */
		PROJECT_UNLOCKED,
		/**
		 * After loading project which is then available for access.
		 */
		PROJECT_LOADED,
		/**
		 * After unloading project.
		 */
		PROJECT_UNLOADED,
		/**
		 * After project data has changed server side and explicitly "fired".
		 */
		PROJECT_CHANGED,
		/**
		 * After project has been activated.
		 */
		PROJECT_ACTIVATED,
		/**
		 * After project has been deactivated.
		 */
		PROJECT_DEACTIVATED,
		/**
		 * After deleting project.
		 */
		PROJECT_DELETED,
		/**
		 * If the bookmarks have been changed.
		 */
		BOOKMARKS_CHANGED,
	}

	/**
	 * Returns the id of the changed project.
	 *
	 * @return The id of the changed project.
	 */
	long getProjectId();

	/**
	 * Returns the operation which caused the event.
	 *
	 * @return The operation which caused the event.
	 */
	Operation getOperation();

	/**
	 * Returns an attribute of the event.
	 *
	 * @param name The name of the attribute; regard the case.
	 *
	 * @return An attribute of the event, identified by <tt>name</tt>.
	 */
	Serializable getAttribute(String name);

	/**
	 * Sets an attribute of the event.
	 *
	 * @param name The name of the attribute
	 * @param value An attribute of the event.
	 */
	void setAttribute(String name, Serializable value);

}
