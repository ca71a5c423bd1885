package de.galbevo.firstspirit.ui.actions.aspects;

import de.galbevo.common.HideJavaDoc;

/**
 * This class is used to define the different kinds of {@link de.galbevo.firstspirit.ui.actions.Action.Aspect Aspects}
 * of an Action. Different Aspects support different aspects of the behavior of Actions (aka Action Features).
 *
 * @param <A> A type for the {@link de.galbevo.firstspirit.ui.actions.Action.Aspect aspect}.
 * @see de.galbevo.firstspirit.ui.actions.Action.Aspect
 */
public final class ActionAspectType<A> {
	
	/**
	 * Class token that get() checks a stored aspect against at retrieval time.
	 */
	private final Class<A> _type;
	
	/**
	 * Private so instances come only from create(); equality is identity, so each create call is a
	 * distinct map key.
	 */
	private ActionAspectType(final Class<A> type) {
		_type = type;
	}
	
	@HideJavaDoc
	public static <A> ActionAspectType<A> create(final Class<A> aspectType) {
		return new ActionAspectType<A>(aspectType);
	}
	
	@HideJavaDoc
	A cast(final Object obj) {
		return _type.cast(obj);
	}
	
	@HideJavaDoc
	@Override
	public String toString() {
		// The label reads ActionGroupAspectType even though this is ActionAspectType.
		return "ActionGroupAspectType{_type=" + _type + '}';
	}
}
