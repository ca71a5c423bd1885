/*
 * Event of type USER that carries the affected user's id and the operation done on that user, both
 * fixed at construction and returned unchanged by the getters.
 */
package de.galbevo.firstspirit.server.event;

public class UserEventImpl extends EventImpl implements UserEvent {
    private final long _userId;
    private final UserEvent.Operation _operation;

    public UserEventImpl(final long userId, final UserEvent.Operation operation) {
        super(EventType.USER);
        _userId = userId;
        _operation = operation;
    }

    @Override
    public long getUserId() {
        return _userId;
    }

    @Override
    public UserEvent.Operation getOperation() {
        return _operation;
    }
}
