/*
 * Holds the current search pattern and passes each change to the registered listeners, with null
 * standing for no pattern.
 */
package de.galbevo.firstspirit.client.dialog.create;

import de.galbevo.common.util.ConcurrentHashSet;
import de.galbevo.common.util.Objects;

import java.util.Set;
import java.util.regex.Pattern;

/**
 * Utility class for registering/notifying pattern change listeners.
 *
 */
class PatternNotifier {
	/**
	 * A Set, so registering the same listener twice keeps one entry.
	 */
	private final Set<Listener> _listeners = new ConcurrentHashSet<Listener>();
	private Pattern _pattern;

	public void setPattern(Pattern pattern) {
		// Setting a pattern equal to the current one notifies nobody.
		if(Objects.equal(pattern, _pattern)) {
			return;
		}
		_pattern = pattern;
				
		for(Listener listener : _listeners) {
			listener.onPatternChanged(pattern);
		}
	}
	
	public void addPatternListener(Listener listener) {
		_listeners.add(listener);
	}
	
	public static interface Listener {
		void onPatternChanged(Pattern pattern);
	}
}
