/*
 * Stores one aspect object per ApplicationAspectType key. put ties the value's type to the key's
 * type parameter, so get can cast the stored object back to that type.
 */
package de.galbevo.firstspirit.scheduling.aspects;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ApplicationAspectMap {
	private Map<ApplicationAspectType<?>, Object> _aspects;
	
	public <A, C extends A> void put(final ApplicationAspectType<A> type, final C aspect) {
		getAspects().put(type, aspect);
	}
	
	public void remove(final ApplicationAspectType<?> type) {
		getAspects().remove(type);
	}
	
	public <A> A get(final ApplicationAspectType<A> type) {
		return type.cast(getAspects().get(type));
	}
	
	/**
	 * The map is created on first use. Because it is a ConcurrentHashMap, putting a null aspect
	 * throws NullPointerException.
	 */
	private Map<ApplicationAspectType<?>, Object> getAspects() {
		if (_aspects == null) {
			_aspects = new ConcurrentHashMap<>();
		}
		return _aspects;
	}
}
