package de.galbevo.firstspirit.server.event;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.firstspirit.server.sessionmanagement.Session;

/**
 * Default implementation of SessionEvent
 *
 */
public class SessionEventImpl extends EventImpl implements SessionEvent {
	private static final long serialVersionUID = 5442204297235723110L;
	private final Operation _operation;
	private final long _projectId;
	private final long _sessionId;
	private final Session.Type _type;
	private final long _userId;

	/**
	 * Creates a new session event with the specified parameters.
	 * @param operation the operation performed on the session
	 * @param sessionId id of the session
	 * @param type type of the session
	 * @param userId id of our user
	 */
	public SessionEventImpl(Operation operation, long sessionId, Session.Type type, long userId) {
		// -1 marks server scope; the interface treats any id at or below zero as such.
		this(operation, -1, sessionId, type, userId);
	}
	/**
	 * Creates a new session event with the specified parameters.
	 * @param operation    the operation performed on the session
	 * @param projectId    the id of the project the operation was done in
	 * @param sessionId    id of the session
	 * @param type         type of the session
	 * @param userId       id of our user
	 */
	public SessionEventImpl(Operation operation, long projectId, long sessionId, Session.Type type, long userId) {
		super(EventType.SESSION);
		this._operation = operation;
		this._projectId = projectId;
		this._sessionId = sessionId;
		this._type = type;
		this._userId = userId;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Operation getOperation() {
		return _operation;
	}

	@Override
	public long getProjectId() {
		return _projectId;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getSessionId() {
		return _sessionId;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getUserId() {
		return _userId;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Session.Type getSessionType() {
		return _type;
	}

	@Override
	public String toString() {
		return "SessionEvent[op=" + _operation + ", session="
				+ _sessionId + '/' + _type + (_projectId > 0 ? ", project=" + _projectId : "")
				+ ", user=" + _userId + ']';
	}

	@Override
	public int hashCode() {
		// Session type is left out of the hash on purpose to stay consistent with equal, which
		// also ignores it.
		return HashCodeBuilder.hash(HashCodeBuilder.hash(HashCodeBuilder.hash(HashCodeBuilder.hash(90918501, _operation), _sessionId), _userId), _projectId);
	}

	@Override
	public boolean equals(Object o) {
		return o == this || o instanceof SessionEventImpl && equal((SessionEventImpl) o);
	}

	private boolean equal(SessionEventImpl o) {
		// Two events differing only in session type are equal.
		return _operation == o._operation && _sessionId == o._sessionId
				&& _userId == o._userId && _projectId == o._projectId;
	}
}
