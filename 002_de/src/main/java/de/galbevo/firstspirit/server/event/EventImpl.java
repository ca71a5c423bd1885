/*
 * Base event holding a single type fixed at construction; subclasses pass their own type through
 * the protected constructor, while the public no-arg constructor defaults it to DUMMY.
 */
package de.galbevo.firstspirit.server.event;

public class EventImpl implements Event {
    private static final long serialVersionUID = 0L;

    private final EventType _type;

    public EventImpl() {
        this(EventType.DUMMY);
    }

    protected EventImpl(EventType type) {
        _type = type;
    }

    @Override
    public EventType getType() {
        return _type;
    }

    @Override
    public String toString() {
        // Appends the type to Object's default class-name-and-hash-code form.
        return super.toString() + "{type=" + _type + '}';
    }

}
