package de.galbevo.common.util;

import com.google.common.annotations.GwtCompatible;

import java.util.Arrays;

@GwtCompatible
public class NullSafe {

	public static boolean equal(final Object a, final Object b) {
		if (a == b) {
			return true;
		} else if (a == null || b == null) {
			return false;
		} else {
			// Arrays are compared by content, not identity, and primitive arrays only match arrays
			// of the same component type.
			if (a.getClass().isArray()) {
				if (!b.getClass().isArray()) {
					return false;
				} else {
					final Class<?> type = a.getClass().getComponentType();
					if (type.isPrimitive()) {
						if (b.getClass().getComponentType() != type) {
							return false;
						}
						if (a instanceof byte[]) {
							return Arrays.equals((byte[]) a, (byte[]) b);
						}
						if (a instanceof short[]) {
							return Arrays.equals((short[]) a, (short[]) b);
						}
						if (a instanceof int[]) {
							return Arrays.equals((int[]) a, (int[]) b);
						}
						if (a instanceof long[]) {
							return Arrays.equals((long[]) a, (long[]) b);
						}
						if (a instanceof char[]) {
							return Arrays.equals((char[]) a, (char[]) b);
						}
						if (a instanceof float[]) {
							return Arrays.equals((float[]) a, (float[]) b);
						}
						if (a instanceof double[]) {
							return Arrays.equals((double[]) a, (double[]) b);
						}
						if (a instanceof boolean[]) {
							return Arrays.equals((boolean[]) a, (boolean[]) b);
						}
					}
					// An Object array never equals a primitive array.
					if (!(b instanceof Object[])) {
						return false;
					}
					return Arrays.deepEquals((Object[]) a, (Object[]) b);
				}
			} else {
				return a.equals(b);
			}
		}
	}

	public static String toStringOrNull(final Object object) {
		if (object == null) {
			return null;
		}
		return object.toString();
	}

	public static String toStringOrEmpty(final Object object) {
		if (object == null) {
			return "";
		}
		return object.toString();
	}

	/**
	 * @param a the left value to be investigated
	 * @param b the right value to be investigated
	 * @param <T> the comparable type of the left value.
	 * @param <T2> the type of the right value, a subtype of {@code T}.
	 * @return {@code 0} if both are the same instance, {@code -1} if only {@code a} is {@code null}, {@code 1} if only {@code b} is {@code null}, otherwise the result of {@code a.compareTo(b)}.
	 */
	public static <T extends Comparable<T>, T2 extends T> int compare(final T a, final T2 b) {
		if (a == b) {
			return 0;
		} else if (a == null) {
			// Null sorts before every non-null value.
			return -1;
		} else if (b == null) {
			return 1;
		}
		return a.compareTo(b);
	}

	public static int compare(final int a, final int b) {
		if (a == b) {
			return 0;
		} else if (a > b) {
			return 1;
		} else {
			return -1;
		}
	}

	public static int compare(final long a, final long b) {
		if (a == b) {
			return 0;
		} else if (a > b) {
			return 1;
		} else {
			return -1;
		}
	}

	/**
	 * Argument-Prüfung
	 * @see java.util.Objects#requireNonNull(Object)
	 */
	@Deprecated
	public static <T> T notNull(T value) {
		return java.util.Objects.requireNonNull(value);
	}

	/**
	 * Argument-Prüfung
	 * @see java.util.Objects#requireNonNull(Object,String)
	 */
	@Deprecated
	public static <T> T notNull(T value, String messageIfNull) {
		return java.util.Objects.requireNonNull(value, messageIfNull);
	}

	public static <T, D extends T> T nvl(final T value, final D defaultValue) {
		if (value == null) {
			// Ensures that a null result can only come from neither argument, since a null default
			// is rejected.
			java.util.Objects.requireNonNull(defaultValue, "provided default value is null");
			return (T) defaultValue; // covariant typing !
		} else {
			return value;
		}
	}

	public static int hashCode(final Object o) {
		return o == null ? 0 : o.hashCode();
	}

	public static String getClassname(final Object object) {
		return object == null ? null : object.getClass().getName();
	}
}
