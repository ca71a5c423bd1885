package de.galbevo.firstspirit.common.text;

import de.galbevo.common.GomDoc;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;

/**
 * The fully qualified name of a class. Must consist of at least two parts separated by a period. A part must start with a non-digit character and contain an arbitrary number of characters different
 * from a whitespace character.
 *
 * @see #setStrict(boolean)
 */
@GomDoc(description = "Fully qualified class name.", since = "4.0")
public final class Classname extends AbstractTextType<Classname> {
    /**
     * Whether all instances must be compliant to the Classname pattern.
     *
     * @see Classname#setStrict(boolean)
     */
    private static final ThreadLocal<Boolean> _Strict = new ThreadLocal<Boolean>();

    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /** Lookup table for reusing classnames. */
    private static final ConcurrentMap<String, Classname> _Values = new ConcurrentHashMap<String, Classname>();

    /** Pattern for valid Classnames. */
    private static final String CLASSNAME_PATTERN = "([^\\d\\s][^\\s]*\\.)+[^\\d\\s][^\\s]*";

    /** Pre-compiled pattern for valid classnames. */
    private static final Pattern _pattern = Pattern.compile(CLASSNAME_PATTERN);

    /**
     * Creates a Classname.
     *
     * @param fullyQualifiedClassname The fully qualified class name.
     * @throws InvalidDesignatorException If strict mode is enabled and the passed-in value does not match the classname pattern.
     */
    private Classname(final String fullyQualifiedClassname) {
        // The text is wrapped before the check because the super call must come first; a null name
        // throws NullPointerException there.
        super(fullyQualifiedClassname);
        check(fullyQualifiedClassname);
    }

    /**
     * Applies checks on the passed-in value.
     *
     * @param fullyQualifiedClassname The class name to be checked.
     * @throws InvalidDesignatorException If strict mode is enabled and the passed-in value does not match the classname pattern.
     */
    private static void check(final String fullyQualifiedClassname) {
        // Validation only runs when the calling thread has enabled strict mode; otherwise any
        // non-null string is accepted, e.g. "Foo".
        if(isStrict() && !_pattern.matcher(fullyQualifiedClassname).matches()) {
            throw new InvalidDesignatorException(fullyQualifiedClassname);
        }
    }

    /**
     * @return The pre-compiled Pattern used for validation.
     */
    public static Pattern getPattern() {
        return _pattern;
    }

    /**
     * Returns an instance derived from the passed-in string.
     *
     * @param designator The string to derive the classname from.
     * @return <code>null</code> if the passed-in classname is <code>null</code>, otherwise the classname derived from the passed-in string.
     * @throws InvalidDesignatorException if strict mode is enabled and <code>designator</code> is not a valid classname.
     */
    public static Classname valueOf(final String designator) {
        if (designator == null) {
            return null;
        }

        // Lookup is by the exact string, so "a.B" and "a.b" are separate entries.
        Classname classname = _Values.get(designator);
        // The get-then-put is not atomic, so two threads may build two instances for the same
        // name; the later put wins and equality still holds through equals.
        if (classname == null) {
            classname = new Classname(designator);
            _Values.put(designator, classname);
        } else {
            // A cached instance is re-checked in strict mode, so a name cached while strict
            // mode was off is rejected later in strict mode.
            check(designator);
        }
        return classname;
    }

    /**
     * Sets strict mode for all subsequent instantiations in the calling thread. Must be set to <code>true</code> explicitly to enable checks when creating a new instance.
     *
     * @param strict Whether to enable or disable strict checks when creating new instances.
     */
    public static void setStrict(final boolean strict) {
        // The setting only affects the calling thread and stays until changed, since the value is
        // never removed.
        _Strict.set(strict);
    }

    /**
     * @return Whether classname strict checks are enabled.
     */
    public static boolean isStrict() {
        // An unset thread-local yields null, which counts as not strict.
        return Boolean.TRUE.equals(_Strict.get());
    }

}
