package de.galbevo.firstspirit.server.event;

import java.io.Serializable;

/**
 * Filter für {@link ProjectEvent}.
 * 
 * 
 */
public class ProjectEventFilter implements EventFilter<ProjectEvent>, Serializable
{
	private static final long serialVersionUID = 0;

	/**
	 * The sentinel -1 means the filter matches events of every project, so no real project can be
	 * filtered by id -1.
	 */
	private static final long ALL_PROJECTS = -1L;

	/** Projekt-ID. */
	private final long _projectId;

	/**
	 * Filtert alle Projektereignisse.
	 */
	public ProjectEventFilter()
	{
		this( ALL_PROJECTS );
	}

	/**
	 * Initialisiert den Filter.
	 *
	 * @param projectId Projekt
	 */
	public ProjectEventFilter( final long projectId )
	{
		_projectId = projectId;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean acceptEvent( final ProjectEvent event )
	{
		// Any other id matches only events with exactly that project id.
		return _projectId == ALL_PROJECTS || _projectId == event.getProjectId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Event.EventType getType()
	{
		return Event.EventType.PROJECT;
	}

	/**
	 * Liefert die Projekt-ID.
	 *
	 * @return Projekt-ID
	 */
	public long getProjectId()
	{
		return _projectId;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		return getClass().getSimpleName() + ( _projectId == ALL_PROJECTS ? "[all]" : "[pId=" + _projectId + ']' );
	}
}
