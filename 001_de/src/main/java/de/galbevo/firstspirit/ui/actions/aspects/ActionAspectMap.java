package de.galbevo.firstspirit.ui.actions.aspects;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class to provide functionality to implementations of {@link de.galbevo.firstspirit.ui.actions.Action}
 * by means of {@link de.galbevo.firstspirit.ui.actions.Action.Aspect Aspects}. Aspects can be conveniently implemented
 * in a simple Java class implementing the relevant aspect interfaces for an Action (e.g. {@link Selectable}),
 * and {@link ActionAspectMap Aspect-Maps} facilitate a convenient way to register an implementation with an Action.<br/> 
 */
public final class ActionAspectMap {

	/**
	 * Created on first use by getAspects(), so a map that never stores an aspect holds no HashMap.
	 */
	private Map<ActionAspectType<?>, Object> _aspects;
	
	/**
	 * Provides a convenient way to register an implementation of an aspect (or any object for that matter)
	 * with an aspect type. The instance can be retrieved later on using {@link #get(ActionAspectType)}.
	 *  
	 * @param type The aspect-type to register the instance for.
	 * @param aspect the aspect (implementation) itself to register.
	 */
	public final <A, C extends A> void put(final ActionAspectType<A> type, final C aspect){
		getAspects().put(type, aspect);
	}
	
	/**
	 * Removing a type that was never put is a no-op.
	 */
	public final void remove(final ActionAspectType<?> type) {
		getAspects().remove(type);
	}
	
	/**
	 * Provides a convenient way to retrieve aspect-implementations using the corresponding aspect-type.<br/>
	 * @param type The type specifying the aspect (implementation) to retrieve.
	 * @return The aspect (implementation) that has previously been put into this map or {@code null}
	 * if none has been found.
	 */
	public final <A> A get(final ActionAspectType<A> type){
		// A missing entry yields null, since Class.cast passes null through; a stored object not
		// of the type's class throws ClassCastException here.
		return type.cast(getAspects().get(type));
	}
	
	/**
	 * Not synchronized: two threads calling this on a fresh map may each create a HashMap and lose
	 * one thread's puts.
	 */
	private Map<ActionAspectType<?>, Object> getAspects() {
		if (_aspects == null) {
			_aspects = new HashMap<ActionAspectType<?>, Object>();
		}
		
		return _aspects;
	}
}
