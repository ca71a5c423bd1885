package de.galbevo.firstspirit.server.event;

import de.galbevo.storage.Revision;

public class RevisionEventImpl extends EventImpl implements RevisionEvent
{
	private long _projectId;
	private Revision _revision;
	private RevisionEvent.Operation _operation;

	/**
	 * Ein {@link RevisionEvent}.
	 *
	 * @param projectId Die Projekt ID
	 * @param revision Die Revision mit {@link Revision#getId()}
	 * @param operation Die durchgeführte Operation
	 */
	public RevisionEventImpl( long projectId, Revision revision, Operation operation )
	{
		super( EventType.REVISION, null );
		_projectId = projectId;
		_revision = revision;
		_operation = operation;
	}

	@Override
	public long getProjectId()
	{
		return _projectId;
	}

	@Override
	public Revision getRevision()
	{
		return _revision;
	}

	@Override
	public RevisionEvent.Operation getOperation()
	{
		return _operation;
	}

	@Override
	public String toString()
	{
		// The revision must not be null, otherwise toString throws.
		return getClass().getSimpleName() + "[p=" + _projectId + ",rev=" + _revision.getId() +
			",op=" + _operation + ']';
	}
}
