/*
 * Gives each declared method of a class a string ID and keeps lookups in both directions between
 * methods and IDs, filling them one class at a time on demand. addMethods builds a MethodId for
 * each declared method, sorts them by signature text, numbers them in that order and stores both
 * mappings, then recurses into the class's direct interfaces. getId indexes the declaring class
 * before its lookup, while getMethod only reads what earlier calls have stored. All state is
 * static and held in concurrent maps.
 */
package de.galbevo.firstspirit.io;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A utility class to create and access unique IDs of java methods.
 */
public class MethodIndex {

	/**
	 * Classes whose methods are already indexed, so a repeated addMethods call for the same class
	 * does nothing.
	 */
	private static final Set<Class<?>> CLASSES = Collections.newSetFromMap(new ConcurrentHashMap<Class<?>, Boolean>());
	private static final Map<Method, String> METHOD_2_ID = new ConcurrentHashMap<Method, String>();
	private static final Map<String, Method> ID_2_METHOD = new ConcurrentHashMap<String, Method>();

	/**
	 * Adds all methods of the given class to the index.
	 *
	 * @param clazz The class.
	 */
	public static void addMethods(final Class<?> clazz) {
		if (!CLASSES.contains(clazz)) {
			final List<MethodId> methods = new ArrayList<MethodId>();
			for (final Method method : clazz.getDeclaredMethods()) {
				methods.add(new MethodId(method));
			}
			// Sorting by signature text makes the numbering independent of the order
			// getDeclaredMethods returns, e.g. "a.B.bar(int)" gets index 0 and "a.B.foo()" index
			// 1.
			Collections.sort(methods);
			for (int i = 0; i < methods.size(); i++) {
				final MethodId methodId = methods.get(i);
				methodId.setIndex(i);
				ID_2_METHOD.put(methodId.getId(), methodId.getMethod());
				METHOD_2_ID.put(methodId.getMethod(), methodId.getId());
			}
			CLASSES.add(clazz);
			// Only direct interfaces are walked; each recursive call walks that interface's own
			// super-interfaces, and superclasses are not visited.
			for (final Class<?> iface : clazz.getInterfaces()) {
				addMethods(iface);
			}
		}
	}

	/**
	 * Returns the ID for a given method.
	 *
	 * @param method The method.
	 *
	 * @return The ID of the method.
	 */
	public static String getId(final Method method) {
		// Indexing the declaring class first lets any method be looked up without an earlier
		// addMethods call.
		addMethods(method.getDeclaringClass());
		return METHOD_2_ID.get(method);
	}

	/**
	 * Returns a method per ID.
	 *
	 * @param id The method's ID.
	 *
	 * @return The corresponding method.
	 */
	public static Method getMethod(final String id) {
		// Nothing is indexed on this path, so an ID from a class not yet indexed in this JVM
		// yields null.
		return ID_2_METHOD.get(id);
	}

	private static String intToString(final int i) {
		// Radix 36 uses 0-9 and a-z: 35 gives "z", 36 gives "10", and a negative value keeps its
		// leading minus.
		return Integer.toString(i, 36);
	}

	static class MethodId implements Comparable<MethodId> {
		private final Method    _method;
		private final String    _string;
		private       int       _index;
		private       String    _id;

		MethodId(final Method method) {
			_method = method;
			// Signature text is the declaring class name, method name and comma-separated
			// parameter type names, e.g. "java.lang.String.valueOf(int)".
			final StringBuilder sb = new StringBuilder();
			sb.append(_method.getDeclaringClass().getName());
			sb.append('.');
			sb.append(_method.getName());
			sb.append('(');
			final Class<?>[] types = _method.getParameterTypes();
			for (int i = 0; i < types.length; i++) {
				sb.append(types[i].getName());
				if (i < types.length - 1) {
					sb.append(',');
				}
			}
			sb.append(')');
			_string = sb.toString();
			// -1 means unset; getId refuses to build an ID until setIndex has run.
			_index = -1;
			_id = null;
		}

		public Method getMethod() {
			return _method;
		}

		void setIndex(final int index) {
			_index = index;

		}

		public String getId() {
			// Built once and cached: simple class name, base-36 hash of the signature text and
			// base-36 index joined by dashes, so index 36 ends in "-10".
			if (_id == null) {
				if (_index == -1) {
					throw new IllegalStateException("Index not initialized");
				}
				final StringBuilder sb = new StringBuilder();
				final Class<?> clazz = _method.getDeclaringClass();
				sb.append(clazz.getSimpleName());
				sb.append('-');
				sb.append(intToString(hashCode()));
				sb.append('-');
				sb.append(intToString(_index));

				_id = sb.toString();
			}

			return _id;
		}

		@Override
		public int compareTo(final MethodId id) {
			// Orders by signature text, because toString of the other MethodId returns its
			// signature string.
			return this._string.compareTo(id.toString());
		}

		@Override
		public int hashCode() {
			return _string.hashCode();
		}

		@Override
		public String toString() {
			return _string;
		}
	}

}
