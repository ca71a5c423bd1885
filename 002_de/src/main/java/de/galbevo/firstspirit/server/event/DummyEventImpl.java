/*
 * Wraps one serializable payload in an event whose type is fixed to DUMMY; the package-private
 * no-arg constructor leaves the payload null, which toString then prints as "null".
 */
package de.galbevo.firstspirit.server.event;

import java.io.Serializable;

/**
 * Event of type {@link Event.EventType#DUMMY} carrying an arbitrary serializable object.
 */
public class DummyEventImpl extends EventImpl {

	private static final long serialVersionUID = 1L;
	private final Serializable _object;

	DummyEventImpl() {
		this(null);
	}

	public DummyEventImpl(Serializable object) {
		super(EventType.DUMMY);
		_object = object;
	}

	public Serializable getObject() {
		return _object;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + '[' + _object + ']';
	}

}
