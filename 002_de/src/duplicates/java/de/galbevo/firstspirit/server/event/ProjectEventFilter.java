package de.galbevo.firstspirit.server.event;

import java.io.Serializable;

/**
 * Filter which accepts project events for a certain project, or all projects.
 *
 */
public class ProjectEventFilter implements EventFilter<ProjectEvent>, Serializable {
	private static final long serialVersionUID = 0L;
	/**
	 * Sentinel for "all projects"; a project whose id is really -1 cannot be filtered alone.
	 */
	private static final long ALL_PROJECTS = -1L;
	private final long _projectId;

	/**
	 * Creates a new filter for all projects.
	 */
	public ProjectEventFilter() {
		this(ALL_PROJECTS);
	}

	/**
	 * Creates a new filter for one project.
	 *
	 * @param projectId id of the project to listen for, or -1 for all projects
	 */
	public ProjectEventFilter(final long projectId) {
		_projectId = projectId;
	}

	@Override
	public boolean acceptEvent(final ProjectEvent event) {
		// -1 matches every event; any other id must equal the event's project id exactly.
		return _projectId == ALL_PROJECTS || _projectId == event.getProjectId();
	}

	@Override
	public Event.EventType getType() {
		return Event.EventType.PROJECT;
	}

	/**
	 * Returns the id of the projects which is accepted by the filter, or -1 for all projects.
	 *
	 * @return the id of the projects which is accepted by the filter, or -1 for all projects
	 */
	public long getProjectId() {
		return _projectId;
	}

	@Override
	public String toString() {
		// Compares against the literal -1, the same value as ALL_PROJECTS.
		return getClass().getSimpleName() + (_projectId == -1 ? "[all]" : "[pId=" + _projectId + ']');
	}
}
