package de.galbevo.firstspirit.ui.actions.aspects;

import de.galbevo.common.HideJavaDoc;

/**
 * This class is used to define the different kinds of {@link de.galbevo.firstspirit.ui.actions.ActionGroup.Aspect Aspects}
 * of an ActionsGroup. Different Aspects support different aspects of the behavior (aka Feature) of ActionGroups.
 *
 * @param <A> The aspect type.
 * @see de.galbevo.firstspirit.ui.actions.ActionGroup.Aspect
 */
public final class ActionGroupAspectType<A> {
	
	private final Class<A> _type;
	
	/**
	 * Only create() builds instances; no equals/hashCode, so the key is matched by identity and
	 * the shared TYPE constant must be used.
	 */
	private ActionGroupAspectType(final Class<A> type){
		_type = type;
	}
	
	@HideJavaDoc
	public static <A> ActionGroupAspectType<A> create(final Class<A> aspectType){
		return new ActionGroupAspectType<A>(aspectType);
	}
	
	@HideJavaDoc
	public A cast(final Object obj){
		return _type.cast(obj);
	}
	
	@HideJavaDoc
	@Override
	public String toString() {
		return "ActionGroupAspectType{_type=" + _type + '}';
	}
}
