package de.galbevo.firstspirit.server.event;

/**
 * Implementation class for {@link de.galbevo.firstspirit.server.event.ServerEvent}.
 */
public final class ServerEventImpl extends EventImpl implements ServerEvent {
	private final Operation _operation;

	/**
	 * Creates a new server event.
	 * @param operation the operation which has been performed
	 */
	public ServerEventImpl(Operation operation) {
		super(EventType.SERVER);
		// Carries only the operation; listeners learn nothing about what changed in detail.
		this._operation = operation;
	}

	@Override
	public final Operation getOperation() {
		return _operation;
	}
}
