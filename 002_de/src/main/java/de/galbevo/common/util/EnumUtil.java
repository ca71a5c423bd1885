/*
 * Reflection and lookup helpers for enum types. parse tries valueOf with the upper-cased text. If
 * that fails, it matches the text as an ordinal or passes it to a valueOf(Integer) method, and
 * otherwise throws an exception that lists the constants. valueOf matches toString
 * case-insensitively and returns null rather than throwing. The other methods read the annotations
 * on a constant's field, collect constant strings into an unmodifiable set, load a class by name
 * to test whether it is an enum, and test a list of constants for a given name.
 */
package de.galbevo.common.util;

import de.galbevo.common.StringUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class EnumUtil {

    private EnumUtil() {
        // constructor of utility class
    }

    @SuppressWarnings("unchecked")
    public static <T extends Enum<?>> T parse(final Class<T> clazz, final String s) {
        if (clazz.isEnum()) {
            try {
                // standard way to parse an enum
                final Method method = clazz.getMethod("valueOf", String.class);
                // Upper-casing with Locale.ENGLISH gives the same result under any default locale,
                // so "red" finds RED. An unknown name, which invoke wraps in
                // InvocationTargetException, or a null s leads into the catch block below.
                return clazz.cast(method.invoke(clazz, s.toUpperCase(Locale.ENGLISH)));
            } catch (final Throwable t) {
                // we may want to parse the enum ordinal
                final T[] enums;
                try {
                    final Method method = clazz.getMethod("values");
                    // Every enum has a generated static values(); any failure here becomes an
                    // IllegalStateException.
                    enums = (T[])method.invoke(clazz);
                } catch (final Throwable t1) {
                    throw new IllegalStateException(t1.getMessage(), t1);
                }

                // find an ordinal constant with the given position
                try {
                    // Non-numeric or null text throws NumberFormatException and skips to the error
                    // message.
                    final Integer constantOrdinal = Integer.valueOf(s);
                    for (final T e : enums) {
                        // Unboxed comparison: for "2", the third constant is returned.
                        if (e.ordinal() == constantOrdinal) {
                            return clazz.cast(e);
                        }
                    }

                    try {
                        // This step succeeds only for enums that declare a public static
                        // valueOf(Integer); otherwise getMethod throws and the code falls through
                        // to the error message.
                        final Method method = clazz.getMethod("valueOf", Integer.class);
                        return clazz.cast(method.invoke(clazz, constantOrdinal));
                    } catch (final Throwable t2) {
                        // fallback didn't work.
                    }
                } catch (final NumberFormatException t2) {
                    // fallback didn't work.
                }

                final StringBuilder builder = new StringBuilder();
                builder.append("No valid value '").append(s).append("'!\n").append("Should be one of (");
                builder.append(StringUtil.toStringWithDelimiter(", ", enums));
                builder.append(")'.");
                throw new IllegalValueArgumentException(builder.toString(), s);
            }
        } else {
            throw new IllegalArgumentException("Class '" + clazz.getName() + "' is not an enumeration type!");
        }
    }

    public static Annotation[] getAnnotations(final Enum<?> constant) {
        try {
            // Each enum constant is a field named by name(), so the annotations on that field are
            // the ones written on the constant. A missing field gives an empty array.
            return constant.getDeclaringClass().getDeclaredField(constant.name()).getAnnotations();
        } catch (final SecurityException | NoSuchFieldException ignore) {
        }
        return new Annotation[0];
    }

    @SuppressWarnings("unchecked")
    public static <T extends Annotation> T getAnnotation(final Class<T> annotClazz, final Enum<?> constant) {
        final Annotation[] annots = getAnnotations(constant);
        if (annots != null) {
            for (final Annotation annot : annots) {
                if (annotClazz.isInstance(annot)) {
                    return annotClazz.cast(annot);
                }
            }
        }

        return null;
    }

    public static <T extends Enum<T>> T valueOf(final Class<T> clazz, final String s) {
        // Null or blank input gives null. Otherwise the trimmed text is compared with toString(),
        // not name().
        if (s == null || s.trim().length() == 0) {
            return null;
        }

        final T[] types = clazz.getEnumConstants();
        final String nameToParse = s.trim();

        for (final T type : types) {
            if (type.toString().equalsIgnoreCase(nameToParse)) {
                return type;
            }
        }

        return null;
    }

    public static Set<String> getEnumStrings(final Enum<?>... enums) {
        final Set<String> result = new HashSet<String>(enums.length);
        for (final Enum<?> e : enums) {
            result.add(e.toString());
        }
        // The HashSet drops duplicates, so a smaller size means two constants share a toString();
        // for example, two constants that both print "A" cause this exception.
        if (result.size() != enums.length) {
            throw new IllegalArgumentException("Enum names are not disjoint set");
        }
        return Collections.unmodifiableSet(result);
    }

    public static boolean isEnum(final String className) {
        boolean isEnum = false;
        try {
            // Class.forName initialises the class it loads. An unknown name yields false.
            final Class<?> aClass = Class.forName(className);
            isEnum = aClass.isEnum();
        } catch (final ClassNotFoundException ignore) {
        }
        return isEnum;
    }

    /**
     * Prüft, ob es in den übergebenen Enums einen Wert mit dem gegebenen Namen gibt
     * @param name
     * @param values
     * @return <code>true</code>, wenn ein entsprechender Wert vorhanden ist
     */
    public static boolean hasConstantWithName(final String name, final Enum<?>... values) {
        for (Enum<?> value : values) {
            // Compares with name() exactly; a null name matches nothing, because equals(null) is
            // false.
            if (value.name().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prüft, ob es in den übergebenen Enums einen Wert mit dem gegebenen Namen gibt (dabei spielt die Groß-/Kleinschreibung keine Rolle)
     * @param name
     * @param values
     * @return <code>true</code>, wenn ein entsprechender Wert vorhanden ist
     */
    public static boolean hasConstantWithNameEqualsIgnoreCase(final String name, final Enum<?>... values) {
        for (Enum<?> value : values) {
            // Same as hasConstantWithName, but letter case is ignored; a null name still matches
            // nothing.
            if (value.name().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEmpty(final Enum<?>... values) {
        // Called with no arguments, the varargs array is empty and the result is true.
        return values.length == 0;
    }
}
