package de.galbevo.firstspirit.ui.common;

import de.galbevo.common.util.NullSafe;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks, per element, which keyed properties differ from their original value and signals
 * listeners on every update or clear.
 */
public class ChangeSupport<E> {
	
	/**
	 * Pairs a property's current value with the value it had before the first registered change.
	 */
	public static class Change<T> {
		final T value;
		final T original;

		Change(T value, T original) {
			this.value = value;
			this.original = original;
		}
	}

	private final ConcurrentHashMap<E, HashMap<Object, Change<?>>> _changeStates = new ConcurrentHashMap<E, HashMap<Object, Change<?>>>();
	/**
	 * Copy-on-write list, so listeners may add or remove themselves while a notification is
	 * running.
	 */
	private final CopyOnWriteArrayList<SignalListener> _changeListener = new CopyOnWriteArrayList<SignalListener>();
	
	public void addListener(SignalListener listener){
		// A listener registered twice is notified only once.
		_changeListener.addIfAbsent(listener);
	}
	
	public void removeListener(SignalListener listener){
		_changeListener.remove(listener);
	}
	
	private void notifyChange(){
		for (SignalListener listener : _changeListener) {
			listener.onEvent();
		}
	}
	
	/**
	 * Updates the change state.
	 *
	 * @param element the element
	 * @param key the key
	 * @param newValue the new value of the element/property indexed by the key
	 * @param initialValue optional initial value in case no change is registered for the key
	 *
	 * @param <T> the property type
	 * @return <code>true</code> if a change was already registered for the key
	 */
	public <T> boolean update(E element, Object key, T newValue, T initialValue) {
		HashMap<Object, Change<?>> changeStates = getChanges(element);
		final boolean updated = _updateChangeState(changeStates, key, newValue, initialValue);
		// Listeners are signalled on every update, even when the value reverts to its original and
		// the change is dropped.
		notifyChange();
		return updated;
	}

	/**
	 * Vergleicht {@code newValue} mit dem evtl. bereits vorhandenen originalen Wert
	 * unter Verwendung von {@link NullSafe#equal} (also ermöglichen die Methodenparameter
	 * auch ein nachträgliches Setzen der initalen Werte).
	 *
	 * @param changeStates die Map, die angefasst wird
	 * @param key Key in der Map
	 * @param newValue neuer Wert, dessen Änderung registriert werden soll
	 * @param fallback Original-Wert, sofern noch keiner gesetzt ist
	 *
	 * @return ob für den Key bereits eine Änderung registriert war
	 */
	private <T> boolean _updateChangeState(final HashMap<Object, Change<?>> changeStates,
	                                       final Object key,
	                                       final T newValue,
	                                       final T fallback) {

		final Change<?> change = changeStates.get(key);
		// The original from the first change is kept across later updates, so the fallback only
		// counts while no change exists yet.
		final T oldValue = (change == null) ? fallback : (T) change.original;

		// Setting a value back to its original, e.g. 5 to 7 and then back to 5, removes the entry
		// instead of storing a change.
		if (NullSafe.equal(newValue, oldValue)) {
			changeStates.remove(key);
		} else {
			changeStates.put(key, new Change<T>(newValue, oldValue));
		}

		return change != null;
	}

	public boolean hasChanges() {
		for (HashMap<Object,Change<?>> changeStates : _changeStates.values()) {
			if(!changeStates.isEmpty()) return true;
		}
		return false;
	}

	public HashMap<Object,Change<?>> getChanges(E style) {
		// putIfAbsent followed by get returns the same map even when two threads create the entry
		// at once.
		_changeStates.putIfAbsent(style, new HashMap<Object, Change<?>>());
		return _changeStates.get(style);
	}

	public void clear() {
		_changeStates.clear();
		notifyChange();
	}

	public void add(E element) {
		// Replaces any existing entry, discarding changes already registered for the element.
		_changeStates.put(element, new HashMap<Object,Change<?>>());
	}
}
