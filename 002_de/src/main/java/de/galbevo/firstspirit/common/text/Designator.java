package de.galbevo.firstspirit.common.text;

import de.galbevo.common.GomDoc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Designator for some object identification. Must start with a letter or an underscore ('_') and consist only of letters, underscores and digits.
 *
 * @see #setStrict(boolean)
 */
@GomDoc(description = "Unique name of arbitrary length. Must start with a letter or underline and consist only of the following characters: A-Z, a-z, 0-9, and _",
        since = "4.0")
public final class Designator extends AbstractTextType<Designator> {
    /** Whether strict checks are enabled in the calling thread. */
    private static final ThreadLocal<Boolean> _Strict = new ThreadLocal<Boolean>() {
        // The initial value is false, so strict mode is off in every thread until enabled.
        @Override
        protected Boolean initialValue() {
            return Boolean.FALSE;
        }
    };

    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /** Lookup table for reusing designators. */
    private static final Map<String, Designator> _Values = new ConcurrentHashMap<String, Designator>();

    /** Pattern for valid Designator. */
    private static final String DESIGNATOR_PATTERN = "[a-zA-Z_][a-zA-Z0-9_]*";

    /** Pre-compiled pattern for valid Designator. */
    private static final Pattern _pattern = Pattern.compile(DESIGNATOR_PATTERN);

    /**
     * Creates a designator.
     *
     * @param designator The designator text.
     * @throws InvalidDesignatorException If strict mode is enabled and the passed-in value does not match the designator pattern.
     */
    private Designator(final String designator) {
        super(designator);
        // The check runs during construction, so an invalid text in strict mode never reaches the
        // cache.
        check(designator);
    }

    /**
     * Applies checks on the passed-in value.
     *
     * @param designator The designator value to be checked.
     * @throws InvalidDesignatorException If strict mode is enabled and the passed-in value does not match the designator pattern.
     */
    private static void check(final String designator) {
        if (isStrict() && !_pattern.matcher(designator).matches()) {
            throw new InvalidDesignatorException(designator);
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
     * @param designator The string to derive the designator from.
     * @return <code>null</code> if the passed-in designator is <code>null</code>, otherwise the designator derived from the passed-in string.
     * @throws InvalidDesignatorException if strict mode is enabled and <code>designator</code> is not a valid designator.
     */
    public static Designator valueOf(final String designator) {
        if (designator == null) {
            return null;
        }

        // Lookup is by the exact string, so "abc" and "ABC" are separate entries.
        Designator designatorObject = _Values.get(designator);
        // The get-then-put is not atomic, so two threads may build two instances for the same
        // text; the later put wins and equality still holds through equals.
        if (designatorObject == null) {
            designatorObject = new Designator(designator);
            _Values.put(designator, designatorObject);
        } else {
            // check that the existing instance meets the criteria now
            // may have changed since creation
            check(designator);
        }

        return designatorObject;
    }

    /**
     * Sets strict mode for all subsequent instantiations in the calling thread. Must be set to <code>true</code> explicitly to enable checks when creating a new instance.
     *
     * @param strict Whether to enable or disable strict checks when creating new instances.
     */
    public static void setStrict(final boolean strict) {
        // Disabling removes the thread-local entry instead of storing false, which returns the
        // thread to the initial value and releases the entry.
        if (strict) {
            _Strict.set(true);
        } else {
            _Strict.remove();
        }
    }

    /**
     * @return Whether designator strict checks are enabled.
     */
    public static boolean isStrict() {
        // Using equals against TRUE treats both a missing and a false value as not strict.
        return Boolean.TRUE.equals(_Strict.get());
    }

}
