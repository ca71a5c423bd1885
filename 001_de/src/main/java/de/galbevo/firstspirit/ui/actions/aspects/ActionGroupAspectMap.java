package de.galbevo.firstspirit.ui.actions.aspects;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides functionality to implementations of {@link de.galbevo.firstspirit.ui.actions.ActionGroup} by means of
 * {@link de.galbevo.firstspirit.ui.actions.ActionGroup.Aspect Aspects}. ActionGroup-Aspects can be conveniently
 * implemented in a simple Java class implementing the relevant aspect interfaces (e.g. {@link LazyLoading}), and
 * ActionGroup-Aspect-Maps facilitate a convenient way to register an implementation with an ActionGroup.<br/>
 */
public final class ActionGroupAspectMap {

	/**
	 * Created on first use by getAspects(); stays null until something touches the map.
	 */
	private Map<ActionGroupAspectType<?>, Object> _aspects;
	
	/**
	 * Provides a convenient way to register an implementation of an {@link de.galbevo.firstspirit.ui.actions.ActionGroup.Aspect aspect} (or any object for that matter)
	 * with an ActionGroup aspect type. The instance can be retrieved later on using {@link #get(ActionGroupAspectType)}.
	 *  
	 * @param type The aspect-type to register the instance for.
	 * @param aspect the aspect (implementation) itself to register.
	 */
	public final <A, C extends A> void put(final ActionGroupAspectType<A> type, final C aspect){
		getAspects().put(type, aspect);
	}
	
	/**
	 * Removing a type that was never registered leaves the map unchanged.
	 */
	public final void remove(final ActionGroupAspectType<?> type) {
		getAspects().remove(type);
	}
	
	/**
	 * Provides a convenient way to retrieve aspect-implementations using the corresponding aspect-type.<br/>
	 * @param type The type specifying the aspect (implementation) to retrieve.
	 * @return The aspect (implementation) that has previously been put into this map or {@code null}
	 * if none has been found.
	 */
	public final <A> A get(final ActionGroupAspectType<A> type){
		// Class.cast passes null through, so an absent type returns null; an object of the wrong
		// class throws ClassCastException.
		return type.cast(getAspects().get(type));
	}
	
	/**
	 * Lazy creation without synchronization; concurrent first calls can each install a different
	 * HashMap and drop entries.
	 */
	private Map<ActionGroupAspectType<?>, Object> getAspects() {
		if (_aspects == null) {
			_aspects = new HashMap<ActionGroupAspectType<?>, Object>();
		}
		
		return _aspects;
	}
}
