package de.galbevo.firstspirit.parser.eval;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.HideJavaDoc;
import de.galbevo.common.json.JsonException;
import de.galbevo.common.json.JsonObject;
import de.galbevo.common.json.JsonObjects;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.parser.Lambda;
import org.apache.commons.lang.time.FastDateFormat;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

/**
 * This enhancer implements a few simple functions for {@link java.lang.Object}.
 */
public final class ObjectEnhancer {
    // prevent instantiation
    private ObjectEnhancer() {
    }

    /**
     * All non-null objects are converted to false.
     *
     * @param object an object
     * @return false; it is not null.
     */
    public static boolean isNull(final Evaluator evaluator, final Object object) {
        // Only ever reached with a non-null object, so the answer is always false.
        return false;
    }

    /**
     * Object to string.
     *
     * @param object an object
     * @return the string version of the object or an empty string if it is null
     */
    public static String toString(final Evaluator evaluator, final Object object) {
        // A null toString result is mapped to the empty string so callers never receive null.
        final String string = object.toString();
        return string == null ? "" : string;
    }

    /**
     * Object output.
     *
     * @param evaluator - the current evaluator
     * @param object    an object
     */
    public static void print(final Evaluator evaluator, final Object object) throws IOException {
        final String string = object.toString();

        if (string != null) {
            evaluator.getOut().write(string);
        }
    }

    /**
     * Return the type of the given object as a string.
     *
     * @param object an object
     * @return the type of the object
     */
    public static String type(final Evaluator evaluator, final Object object) {
        return object.getClass().getName();
    }

    /**
     * Return the class of the given object.
     *
     * @param object an object
     * @return the class of the object
     */
    public static Class<?> getClass(final Evaluator evaluator, final Object object) {
        return object.getClass();
    }

    /**
     * This method provides the equals operation for objects.
     *
     * @param object1 an object
     * @param object2 an object
     * @return true if both objects are equals
     */
    public static boolean equals(final Evaluator evaluator, final Object object1, final Object object2) {
        return object1.equals(object2);
    }

    /**
     * Sets a member variable
     *
     * @param evaluator - the current evaluator
     * @param object    - object
     * @param name      - name
     * @param value     - value
     * @return the object, or the undefined result if the setter could not be invoked
     */
    public static Object set(final Evaluator evaluator, final Object object, final String name, final Object value) throws Exception {
        final Class clazz = object.getClass();

        // should be ok to access field directly
        try {
            // Only public fields are found by getField, including inherited ones; a final field or
            // a missing one falls through to the setter.
            final Field field = clazz.getField(name);
            if (!Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                field.set(object, value);
                return object;
            }
        } catch (final IllegalAccessException | NoSuchFieldException e) {
            // not accessible
        }

        // build setFoo(); invoke method
        StringBuffer setterMethodName = new StringBuffer(3 + name.length());
        setterMethodName.append("set");
        // The setter name capitalises only the first character, so "foo" becomes "setFoo"; an
        // empty name throws StringIndexOutOfBoundsException here.
        setterMethodName.append(Character.toUpperCase(name.charAt(0)));
        setterMethodName.append(name.substring(1));

        // A failed setter call comes back as an Undefined value rather than an exception; it is
        // logged and returned so the script sees the failure instead of the object.
        Object result = evaluator.invokeMethod(object, setterMethodName.toString(), Collections.singletonList(value));
        if (result instanceof Undefined) {
            evaluator.logError(((Undefined) result).getErrorMessage());
            return result;
        }
        return object;
    }

    /**
     * Concats a string representation of the given parameter with the given left object
     *
     * @param evaluator - the current evaluator
     * @param left      - left hand side
     * @param right     - right hand side
     * @return the concatenation of left with right
     */
    public static Object plus(final Evaluator evaluator, final Object left, final Object right) {
        if (right == null) evaluator.logError("appending <NULL>");
        // A null right side is logged but still appended as the text "null".
        return left.toString() + String.valueOf(right);
    }

    /**
     * Checks whether the two given objects are equal
     *
     * @param hslvalue - lhs for switch
     * @param hsrvalue - rhs for switch
     * @return true iff both objects are equal
     */
    public static boolean isCase(final Evaluator evaluator, final Object hslvalue, final Object hsrvalue) {
        return hslvalue.equals(hsrvalue);
    }

    /**
     * A possible construct for supplying a closure for case evaluation:
     * switch (foo) {
     * case (value < 3)
     * evaluates to (value < 3)
     * case (value < 100)
     * evaluates to (value < 100)
     * }
     */
    @ApiDoc(comment = "", since = "4.2.14")
    @SuppressWarnings("UnusedDeclaration")
    public static boolean isCase(final Evaluator evaluator, final Lambda hslvalue, final Object hsrvalue) {
        // The lambda is called with the switch value; only a result of Boolean.TRUE matches, so
        // null or non-Boolean results count as no match.
        return Boolean.TRUE.equals(hslvalue.eval(hsrvalue));
    }

    /**
     * Convert to JSON representation.
     * <p><b>Using this method is not recommended anymore. Use the {@link #toJSON(Evaluator, Object)}
     * instead.</b><p/>
     *
     * @param object - the object
     * @return JSON representation as string
     * @throws de.galbevo.common.json.JsonException if some error occurred while converting to JSON.
     */
    @Deprecated
    @ApiDoc(comment = "Convert to JSON string representation (only handles Maps, Collections, and Arrays)", since = "4.2.14")
    @SuppressWarnings("UnusedDeclaration")
    public static String toJson(final Evaluator evaluator, final Object object) throws JsonException {
        return JsonObjects.toJson(object).toString();
    }

    /**
     * Convert to JSON representation.
     *
     * @param object    - the object
     * @return JSON representation as string
     * @throws JsonException if some error occurred while converting to JSON.
     */
    @ApiDoc(comment = "Convert to a JSON-compatible string representation including necessary quotes and escaping for immediate use. Handles Maps, Collections, Arrays, Numbers, Strings, Boolean, and Date. A date instance will be converted to an ISO-8601 formatted date string. Any object other than above will be converted using its 'toString()' value.", since = "5.2.11")
    @SuppressWarnings("UnusedDeclaration")
    public static String toJSON(final Evaluator evaluator, final Object object) throws JsonException {
        final StringBuilder sb = new StringBuilder();
        toJSON(sb, object);
        return sb.toString();
    }

    /**
     * Writes one value as JSON into the shared builder; order of the checks matters, since a
     * String or Date would otherwise fall into the toString branch, and nested collections, arrays
     * and maps recurse.
     */
    private static void toJSON(final StringBuilder sb, final Object object) throws JsonException {
        if (object == null) {
            sb.append("null");
        } else if (object instanceof Boolean) {
            sb.append(object.toString());
        } else if (object instanceof String) {
            sb.append(JsonObject.quote((String) object));
        } else if (object instanceof Number) {
            final String number = JsonObject.numberToString((Number) object);
            sb.append(number);
        } else if (object instanceof Date) {
            // Dates are written in UTC with minute precision, for example "2020-03-05T14:07Z";
            // seconds are dropped.
            sb.append('"').append(ISO_8601_DATE_FORMAT.format((Date) object)).append('"');
        } else if (object instanceof Collection<?>) {
            final Collection<?> collection = (Collection<?>) object;

            sb.append('[');
            if (!collection.isEmpty()) {
                final Iterator<?> it = collection.iterator();
                // The first element is written before the loop so commas go only between elements;
                // an empty collection yields "[]".
                toJSON(sb, it.next());
                while (it.hasNext()) {
                    sb.append(',');
                    toJSON(sb, it.next());
                }
            }
            sb.append(']');
        } else if (object.getClass().isArray()) {
            final int len = Array.getLength(object);
            sb.append('[');
            if (len > 0) {
                toJSON(sb, Array.get(object, 0));
                for (int i = 1; i < len; i++) {
                    sb.append(',');
                    toJSON(sb, Array.get(object, i));
                }
            }
            sb.append(']');
        } else if (object instanceof Map<?, ?>) {
            @SuppressWarnings("unchecked") final Map<Object, Object> map = (Map<Object, Object>) object;
            sb.append('{');
            if (!map.isEmpty()) {
                final Iterator<Map.Entry<Object, Object>> it = map.entrySet().iterator();
                entryToJson(sb, it.next());
                while (it.hasNext()) {
                    sb.append(',');
                    final Map.Entry<Object, Object> next = it.next();
                    entryToJson(sb, next);
                }
            }
            sb.append('}');
        } else {
            // Any other type becomes its quoted toString value, never a JSON object.
            sb.append(JsonObject.quote(object.toString()));
        }
    }

    private static void entryToJson(final StringBuilder sb, final Map.Entry<?, ?> next) throws JsonException {
        // Keys are always written as quoted strings from toString, so an Integer key 5 becomes
        // "5"; a null key throws NullPointerException.
        sb.append(JsonObject.quote(next.getKey().toString()));
        sb.append(':');
        toJSON(sb, next.getValue());
    }

    // Disable certain operations we do not want to be possible via FS-Script.

    @HideJavaDoc
    @SuppressWarnings("UnusedDeclaration")
    public static void exit(final Evaluator evaluator, final Runtime runtime, final int status) {
        // Overloads taking a Runtime, ProcessBuilder, Method, Field or File shadow the real calls
        // of the same name, so scripts cannot exit, halt, exec, load, start processes, reflect or
        // delete files.
        throwSecurityException();
    }

    @HideJavaDoc
    @SuppressWarnings("UnusedDeclaration")
    public static void halt(final Evaluator evaluator, final Runtime runtime, final int status) {
        throwSecurityException();
    }

    @HideJavaDoc
    @SuppressWarnings("UnusedDeclaration")
    public static void exec(final Evaluator evaluator, final Runtime runtime, final Object param) {
        throwSecurityException();
    }

    @HideJavaDoc
    @SuppressWarnings("UnusedDeclaration")
    public static void exec(final Evaluator evaluator, final Runtime runtime, final Object param1, final Object param2) {
        throwSecurityException();
    }

    @HideJavaDoc
    @SuppressWarnings("UnusedDeclaration")
    public static void exec(final Evaluator evaluator, final Runtime runtime, final Object param1, final Object param2, final Object param3) {
        throwSecurityException();
    }

    @HideJavaDoc
    @SuppressWarnings("UnusedDeclaration")
    public static void load(final Evaluator evaluator, final Runtime runtime, final String param) {
        throwSecurityException();
    }

    @HideJavaDoc
    @SuppressWarnings("UnusedDeclaration")
    public static void start(final Evaluator evaluator, final ProcessBuilder processBuilder) {
        throwSecurityException();
    }

    @HideJavaDoc
    @SuppressWarnings("UnusedDeclaration")
    public static void invoke(final Evaluator evaluator, final Method method, final Object param1) {
        throwSecurityException();
    }

    @HideJavaDoc
    @SuppressWarnings("UnusedDeclaration")
    public static void invoke(final Evaluator evaluator, final Method method, final Object param1, final Object param2) {
        throwSecurityException();
    }

    @HideJavaDoc
    @SuppressWarnings("UnusedDeclaration")
    public static void set(final Evaluator evaluator, final Field field, final Object param1, final Object param2) {
        throwSecurityException();
    }

    @HideJavaDoc
    @SuppressWarnings("UnusedDeclaration")
    public static void delete(final Evaluator evaluator, final File file) {
        throwSecurityException();
    }

    @HideJavaDoc
    @SuppressWarnings("UnusedDeclaration")
    public static void deleteOnExit(final Evaluator evaluator, final File file) {
        throwSecurityException();
    }


    /**
     * Every blocked operation ends here; the exception carries no message, so callers see only the
     * exception type.
     */
    private static void throwSecurityException() {
        final SecurityException e = new SecurityException();
        // The stack trace is cleared so the thrown exception reveals no frames of the evaluator or
        // of this class to the script that triggered it.
        e.setStackTrace(new StackTraceElement[0]);
        throw e;
    }

    /**
     * Pattern uses a literal 'Z', which is correct only because the time zone is fixed to UTC.
     */
    private static final FastDateFormat ISO_8601_DATE_FORMAT = FastDateFormat.getInstance(
            "yyyy-MM-dd'T'HH:mm'Z'", TimeZone.getTimeZone("UTC"));
}
