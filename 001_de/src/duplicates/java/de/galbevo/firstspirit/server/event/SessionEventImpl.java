package de.galbevo.firstspirit.server.event;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.firstspirit.server.sessionmanagement.Session;

/**
 * An implementation of the {@link SessionEvent} interface.
 */
public class SessionEventImpl extends EventImpl implements SessionEvent
{
	private static final long serialVersionUID = 5442204297235723110L;

  private final SessionEvent.Operation _operation;
	private final long _projectId;
	private final long _sessionId;
	private final Session.Type _type;
	private final long _userId;

	/**
	 * Creates an event for a session, that is not associated to a project.
	 * 
	 * @param operation operation, which generated the event
	 * @param sessionId session id
	 * @param type type
	 * @param userId reference to user
	 */
  public SessionEventImpl(final SessionEvent.Operation operation, final long sessionId, final Session.Type type, final long userId)
	{
		// Uses -1 as the project id, which toString treats as "no project" because it prints the
		// project only when the id is positive.
		this(operation, -1, sessionId, type, userId);
	}

	/**
	 * Creates an event for a session, that may be associated with a project.
	 * 
	 * @param operation operation, which generated the event
	 * @param projectId project id
	 * @param sessionId session id
	 * @param type type
	 * @param userId reference to user
	 */
  public SessionEventImpl(final SessionEvent.Operation operation, final long projectId, final long sessionId, final Session.Type type, final long userId)
	{
		// The second argument is passed as null for every session event.
		super(EventType.SESSION, null);

		_operation = operation;
		_projectId = projectId;
		_sessionId = sessionId;
		_type = type;
		_userId = userId;
	}

	@Override
  public SessionEvent.Operation getOperation()
	{
		return _operation;
	}

	@Override
	public long getProjectId()
	{
		return _projectId;
	}

	@Override
	public long getSessionId()
	{
		return _sessionId;
	}

	@Override
	public long getUserId()
	{
		return _userId;
	}

	@Override
	public Session.Type getSessionType()
	{
		return _type;
	}

	@Override
	public String toString()
	{
		// Project ids of zero or below are left out of the text; the session type is printed but
		// is not part of equals or hashCode.
		return "SessionEvent[op="+_operation+", session="
			  +_sessionId+'/'+_type
			  +(_projectId > 0 ? ", project="+_projectId : "")
        +", user="+_userId+']';
	}

	@Override
	public int hashCode()
	{
		// Nests the hash over operation, session, user and project, the same four fields that
		// equal compares, so equal events hash alike.
		return HashCodeBuilder.hash(
			HashCodeBuilder.hash(
				HashCodeBuilder.hash(
					HashCodeBuilder.hash(
						90918501, _operation
					), _sessionId
				), _userId
			), _projectId);
	}

	@Override
	public boolean equals(final Object o)
	{
		return o == this || (o instanceof SessionEventImpl && equal((SessionEventImpl) o));
	}

	/**
	 * The session type is not compared, so two events that differ only in type are equal.
	 */
	private boolean equal(final SessionEventImpl o)
	{
		return _operation == o._operation && _sessionId == o._sessionId
			&& _userId == o._userId && _projectId == o._projectId;
	}
}
