/*
 * A typed key for schedule task aspects that wraps the class used to cast values looked up under
 * it. Equality is by identity, since equals is not overridden.
 */
package de.galbevo.firstspirit.scheduling.aspects;

import de.galbevo.common.HideJavaDoc;

public class ScheduleTaskAspectType<A> {
	private final Class<A> _type;

	private ScheduleTaskAspectType(final Class<A> type) {
		_type = type;
	}

	public static <A> ScheduleTaskAspectType<A> create(final Class<A> aspectType) {
		return new ScheduleTaskAspectType<>(aspectType);
	}

	@HideJavaDoc(reason = HideJavaDoc.Reason.INTERNAL)
	public A cast(final Object o) {
		return _type.cast(o);
	}

	@Override
	@HideJavaDoc(reason = HideJavaDoc.Reason.INTERNAL)
	public String toString() {
		// The runtime class name is used here, so Generating.TYPE prints as
		// ScheduleTaskAspectType{_type=interface
		// de.galbevo.firstspirit.scheduling.aspects.Generating}.
		return getClass().getSimpleName() + "{" +
			"_type=" + _type +
			'}';
	}
}
