package de.galbevo.firstspirit.server.event;

import de.galbevo.storage.Revision;

/**
 * Implementation class for {@link de.galbevo.firstspirit.server.event.RevisionEvent}.
 */
public class RevisionEventImpl extends EventImpl implements RevisionEvent {
	/**
	 * Never reassigned after construction, though not declared final.
	 */
	private long _projectId;
	private Revision _revision;
	private Operation _operation;

	/**
	 * Creates a new revision event.
	 *
	 * @param projectId    the id of the project
	 * @param revision     the revision which triggered the event
	 * @param operation    the operation which has been performed on the revision
	 */
	public RevisionEventImpl(long projectId, Revision revision, Operation operation) {
		super(EventType.REVISION);
		this._projectId = projectId;
		this._revision = revision;
		this._operation = operation;
	}

	@Override
	public long getProjectId() {
		return _projectId;
	}

	@Override
	public Revision getRevision() {
		return _revision;
	}

	@Override
	public Operation getOperation() {
		return _operation;
	}

	@Override
	public String toString() {
		// Dereferences the revision, so an event built with a null revision throws here.
		return getClass().getSimpleName() + "[p=" + _projectId + ",rev=" + _revision.getId() + ",op=" + _operation + ']';
	}
}
