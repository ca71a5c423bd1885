/*
 * A typed key for ApplicationAspectMap entries that wraps the class used to cast stored values
 * back.
 */
package de.galbevo.firstspirit.scheduling.aspects;

import de.galbevo.common.HideJavaDoc;

public class ApplicationAspectType<A> {
	private final Class<A> _type;
	
	/**
	 * equals is not overridden, so two create calls with the same class give two distinct keys
	 * that match only by identity.
	 */
	private ApplicationAspectType(final Class<A> type) {
		_type = type;
	}
	
	public static <A> ApplicationAspectType<A> create(final Class<A> aspectType) {
		return new ApplicationAspectType<>(aspectType);
	}
	
	@HideJavaDoc
	A cast(final Object o) {
		return _type.cast(o);
	}
	
	@Override
	@HideJavaDoc
	public String toString() {
		return "SessionAspectType{" +
				"_type=" + _type +
				'}';
	}
}
