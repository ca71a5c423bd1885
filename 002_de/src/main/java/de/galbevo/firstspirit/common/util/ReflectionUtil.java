package de.galbevo.firstspirit.common.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflection helpers: creating instances through public constructors and describing methods.
 */
public final class ReflectionUtil {

	private ReflectionUtil() {
	}

	/**
	 * Creates an instance of {@code type} through its public constructor that accepts the given
	 * arguments. An {@link InstantiationException} thrown by the constructor itself (e.g. a class not
	 * usable on this platform) is passed on as it is; other failures of the constructor come as
	 * {@link InvocationTargetException}.
	 *
	 * @param type the class to instantiate
	 * @param args the constructor arguments
	 * @param <T>  the type
	 * @return the new instance
	 * @throws InstantiationException    if the class is abstract, has no public constructor for the
	 *                                   arguments or the constructor refused
	 * @throws IllegalAccessException    if the constructor is not accessible
	 * @throws InvocationTargetException if the constructor failed
	 */
	public static <T> T newInstance(final Class<T> type, final Object... args)
			throws InstantiationException, IllegalAccessException, InvocationTargetException {
		final Constructor<T> constructor;
		try {
			constructor = findConstructor(type, args);
		} catch (final NoSuchMethodException e) {
			// A missing constructor reaches callers as InstantiationException, with the lookup
			// failure kept as the cause.
			throw (InstantiationException) new InstantiationException(e.getMessage()).initCause(e);
		}
		try {
			return constructor.newInstance(args);
		} catch (final InvocationTargetException e) {
			// Unwrapped so that a constructor refusing with InstantiationException looks the same
			// as a class that cannot be instantiated.
			if (e.getTargetException() instanceof InstantiationException) {
				throw (InstantiationException) e.getTargetException();
			}
			throw e;
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> Constructor<T> findConstructor(final Class<T> type, final Object[] args) throws NoSuchMethodException {
		// Only public constructors are tried, in the order getConstructors gives, which is not
		// specified. The first one that accepts the arguments wins, even if a later one fits more
		// closely.
		for (final Constructor<?> constructor : type.getConstructors()) {
			final Class<?>[] parameterTypes = constructor.getParameterTypes();
			// A varargs constructor matches only when its array is passed as a single argument;
			// the arguments are not spread.
			if (parameterTypes.length == args.length && accepts(parameterTypes, args)) {
				return (Constructor<T>) constructor;
			}
		}
		throw new NoSuchMethodException("No public constructor of " + type.getName() + " for " + args.length + " argument(s)");
	}

	private static boolean accepts(final Class<?>[] parameterTypes, final Object[] args) {
		for (int i = 0; i < args.length; i++) {
			final Class<?> parameterType = wrap(parameterTypes[i]);
			// A null argument fits any reference parameter but no primitive one. A non-null
			// argument must be an instance of the parameter type, boxed for primitives; there is
			// no widening, so an Integer does not match a long parameter.
			if (args[i] == null ? parameterTypes[i].isPrimitive() : !parameterType.isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	private static Class<?> wrap(final Class<?> type) {
		if (!type.isPrimitive()) return type;
		if (type == int.class) return Integer.class;
		if (type == long.class) return Long.class;
		if (type == boolean.class) return Boolean.class;
		if (type == double.class) return Double.class;
		if (type == float.class) return Float.class;
		if (type == short.class) return Short.class;
		if (type == byte.class) return Byte.class;
		if (type == char.class) return Character.class;
		// After the checks above, void is the only primitive left.
		return Void.class;
	}

	/**
	 * Describes the public method {@code name(parameterTypes)} of {@code type}, naming the class that
	 * declares (implements) it.
	 *
	 * @param type           the class
	 * @param name           the method name
	 * @param parameterTypes the parameter types
	 * @return the signature; if there is no such method, the signature names {@code type}
	 */
	public static MethodSignature getSignature(final Class<?> type, final String name, final Class<?>... parameterTypes) {
		Class<?> declaringClass = type;
		try {
			final Method method = type.getMethod(name, parameterTypes);
			// getMethod also finds inherited public methods, so this names the superclass or
			// interface that declares the method rather than type.
			declaringClass = method.getDeclaringClass();
		} catch (final NoSuchMethodException e) {
			// described as requested
		}
		return new MethodSignature(declaringClass, name, parameterTypes);
	}

	/**
	 * A method described by its declaring class, name and parameter types.
	 */
	public static final class MethodSignature {
		private final Class<?> _declaringClass;
		private final String _name;
		private final Class<?>[] _parameterTypes;

		MethodSignature(final Class<?> declaringClass, final String name, final Class<?>[] parameterTypes) {
			_declaringClass = declaringClass;
			_name = name;
			// Cloned so that later changes to the caller's array do not alter this signature.
			_parameterTypes = parameterTypes.clone();
		}

		@Override
		public String toString() {
			final StringBuilder builder = new StringBuilder();
			builder.append(_declaringClass.getName()).append('.').append(_name).append('(');
			for (int i = 0; i < _parameterTypes.length; i++) {
				if (i > 0) builder.append(", ");
				// Simple names only, so parameter types with the same name from different packages
				// print alike.
				builder.append(_parameterTypes[i].getSimpleName());
			}
			return builder.append(')').toString();
		}
	}
}
