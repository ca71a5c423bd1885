package de.galbevo.common.util;

import de.galbevo.common.function.Generator;

/**
 * This class constructs it value only when needed a single time. It then keeps that value for later retrieval.
 *
 * In addition:
 * - the value can be reset. After the reset, the value will be reconstructed.
 * - the generator must return a non-null value.
 * - an initial value can be given on creation.
 *
 * @param <V> the type of the referenced value
 */
public class LazyReference<V> {
	final Generator<V>  _generator;
	volatile V          _value;

	public static <V> LazyReference<V> create(Generator<V> generator) {
		return new LazyReference<>(generator, null);
	}

	public static <V> LazyReference<V> create(Generator<V> generator, V initialValue) {
		return new LazyReference<>(generator, initialValue);
	}

	private LazyReference(Generator<V> generator, V initialValue) {
		_generator = generator;
		_value = initialValue;
	}

	@SuppressWarnings({"FieldAccessNotGuarded", "FieldRepeatedlyAccessedInMethod"})
	public V get() {
		// Double-checked locking: the volatile read skips the lock once a value is set, and the
		// second read inside the lock stops two threads from both running the generator.
		V result = _value;
		if (result == null) {
			synchronized (this) {
				result = _value;
				if (result == null) {
					result = _generator.invoke();
					if (result == null) {
						// Null cannot be cached because null marks the unset state, so a null
						// result would make the generator run again on every call.
						throw new IllegalStateException("generator produced 'null'");
					}
					_value = result;
				}
			}
		}
		return result;
	}

	public V getIfSet() {
		return _value;
	}

	@SuppressWarnings({"FieldAccessNotGuarded"})
	public V reset() {
		// Not synchronized, so a get() running at the same moment may still store a freshly
		// generated value after this reset.
		V value = _value;
		_value = null;
		return value;
	}

	@Override
	public String toString() {
		return super.toString() + '{' + _value + ',' + _generator + '}';
	}

	public boolean isSet() {
		return _value != null;
	}
}
