/*
 * Gives template code access to Class objects through fixed attribute names, public static fields,
 * a few methods with arguments and reflective construction. invokeMethod hands zero-argument calls
 * to resolveAttribute, so new with and without parentheses behave alike. Constructor calls with
 * arguments go through newInstance, which takes the first public constructor whose arity matches
 * and whose arguments Invoker accepts. Names not handled here yield Enhancer.NO_SUCH_METHOD.
 */
package de.galbevo.firstspirit.parser.eval;

import de.galbevo.firstspirit.access.template.Evaluator;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class ClassEnhancer implements Enhancer {
    public Class getEnhancedClass() {
        return Class.class;
    }

    @Override
    public Object resolveAttribute(final String name, final Class clazz, final Object instance, final Evaluator evaluator) throws Exception {
        if ("new".equals(name)) {
            return (((Class) instance).newInstance());
        }
        if ("super".equals(name)) {
            return (((Class) instance).getSuperclass());
        }
        if ("type".equals(name)) {
            return ((Class) instance).getSimpleName();
        }
        if ("print".equals(name)) {
            evaluator.print(toString(((Class) instance)));
            return null;
        }
        if ("toString".equals(name)) {
            return toString(((Class) instance));
        }
        if ("name".equals(name)) {
            return ((Class) instance).getName();
        }

        // constant or field?
        try {
            // getField finds only public fields, inherited ones included. The Class object itself
            // is passed to get, which ignores it for static fields, so MAX_VALUE on Integer gives
            // 2147483647. For an instance field, get fails because a Class is not an instance of
            // the declaring type, and the code returns NO_SUCH_METHOD.
            final Field field = ((Class) instance).getField(name);
            field.setAccessible(true);
            return field.get(instance);
        } catch (final Exception e) {
            // no such field
            return Enhancer.NO_SUCH_METHOD;
        }
    }

    @Override
    public Object invokeMethod(final String name, final Class clazz, final Object instance, final List argList, final Evaluator evaluator) throws Exception {
        if (argList.size() == 0) {
            return resolveAttribute(name, clazz, instance, evaluator);
        }
        if ("new".equals(name)) {
            return newInstance(((Class) instance), argList);
        }
        if ("equals".equals(name) && argList.size() == 1) {
            return instance == argList.get(0);
        }
        // A Class argument tests the subtype relation, so Number with Integer is true. Any other
        // value is tested by its runtime class, so Number with 5 is true, and null never matches.
        if ("isCase".equals(name) && argList.size() == 1) {
            final Object o = argList.get(0);
            if (o == null) return false;
            if (o instanceof Class) {
                return ((Class) instance).isAssignableFrom((Class) o);
            }
            return ((Class) instance).isAssignableFrom(o.getClass());
        }

        // When the clazz argument is System, exit and setSecurityManager with one argument throw a
        // SecurityException instead of reaching the real method.
        if(clazz == System.class) {
            if("exit".equals(name) && argList.size() == 1) {
                throwSecurityException();
            }
            if("setSecurityManager".equals(name) && argList.size() == 1) {
                throwSecurityException();
            }
        }
        // no such method so far
        return Enhancer.NO_SUCH_METHOD;
    }

    private static void throwSecurityException() {
        final SecurityException securityException = new SecurityException();
        // With an empty stack trace, the thrown exception reports no frames.
        securityException.setStackTrace(new StackTraceElement[0]);
        throw securityException;
    }

    /**
     * Arrays are named by component type plus brackets per dimension, so int[][] gives int[][] and
     * String[] gives java.lang.String[].
     */
    public static String toString(final Class<?> clazz) {
        if (clazz.isArray()) {
            return toString(clazz.getComponentType()) + "[]";
        } else if (clazz.isPrimitive()) {
            return clazz.getSimpleName();
        } else {
            return clazz.getName();
        }
    }

    private Object newInstance(final Class<?> clazz, final List<?> args) throws Exception {
        try {
            if (args.size() == 0) {
                return clazz.newInstance();
            }

            for (Constructor<?> constructor : clazz.getConstructors()) {
                if (constructor.getParameterTypes().length != args.size()) {
                    continue;
                }

                final Class<?>[] paramTypes = constructor.getParameterTypes();
                // Arguments are checked from the last index down, and the condition tests the old
                // value. For two parameters, paramIndex runs 1, 0, then -1, and reaching -1 means
                // every argument was convertible, so the constructor is called with coerced
                // arguments. The first failure nulls the constructor, and the loop breaks to the
                // next constructor.
                int paramIndex = paramTypes.length;
                while (paramIndex-- >= 0) {
                    if (paramIndex == -1) {
                        // ok
                    } else {
                        final Object o = args.get(paramIndex);
                        if (Invoker.isConvertable(o, paramTypes[paramIndex])) {
                            continue;
                        } else {
                            constructor = null;
                        }
                    }

                    if (constructor != null) {
                        Object[] args2 = args.toArray();
                        Invoker.coerce(args2, paramTypes);
                        return constructor.newInstance(args2);
                    }
                    break;
                }
            }
        } catch (InvocationTargetException e) {
            if (e.getTargetException() instanceof Exception) {
                throw ((Exception) e.getTargetException());
            } else {
                throw ((Error) e.getTargetException());
            }
        }

        // Fallback when no constructor matched: a leading Map is treated as settings. The object
        // is built from the remaining arguments, and then each String key is invoked as a method
        // on it with its value as the single argument. The early return above guarantees that args
        // is not empty here.
        if (args.get(0) instanceof Map) {
            final List<?> subList = args.subList(1, args.size());
            final Object instance = newInstance(clazz, subList);
            final Map<?, ?> args2 = (Map) args.get(0);
            for (final Map.Entry<?, ?> entry : args2.entrySet()) {
                if (entry.getKey() instanceof String) {
                    Invoker.invokeMethod(null, ((String) entry.getKey()), clazz, instance, Collections.singletonList(entry.getValue()));
                }
            }
            return instance;
        }

        throw new IllegalArgumentException("new " + clazz.getName() + ": wrong params");
    }
}
