package de.galbevo.firstspirit.common.text;

import de.galbevo.common.GomDoc;
import de.galbevo.common.HideJavaDoc;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;

/**
 * Unique reference name of arbitrary length. Must consist only of the following characters: A-Z, a-z, _, - and 0-9
 */
@GomDoc(description = "Unique reference name of arbitrary length. Must consist only of the following characters: A-Z, a-z, _, - and 0-9",
        since = "4.2")
public class ReferenceName extends AbstractTextType<ReferenceName> {
    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /** Pattern for valid ReferenceName. */
    private static final String REFERENCENAME_PATTERN = "[a-zA-Z0-9_-]+(|@[a-zA-Z][a-zA-Z0-9_]*)";

    /** Pre-compiled pattern for valid references. */
    private static final Pattern _pattern = Pattern.compile(REFERENCENAME_PATTERN);

    /** Lookup table for reusing reference names. */
    private static final ConcurrentMap<String, ReferenceName> _Values = new ConcurrentHashMap<String, ReferenceName>();

    /**
     * Creates a reference.
     *
     * @param reference The string to derive a reference from.
     * @throws IllegalArgumentException if <code>string</code> is not a valid reference.
     */
    @HideJavaDoc
    ReferenceName(final String reference) {
        // The text is wrapped before the check because the super call must come first; a null
        // reference throws NullPointerException there.
        super(reference);
        // A valid name is one or more of letters, digits, underscore or hyphen, optionally
        // followed by "@" and an identifier starting with a letter, e.g. "page_1@en".
        if(!_pattern.matcher(reference).matches()) {
            throw new IllegalArgumentException("Not a valid reference name: '" + reference + "'!");
        }
    }

    /**
     * Returns an instance derived from the passed-in string.
     *
     * @param reference the string to derive a reference from.
     * @return <code>null</code> if the passed-in string is <code>null</code>, otherwise the reference derived from the passed-in string.
     * @throws IllegalArgumentException if <code>string</code> is not a valid reference.
     */
    public static ReferenceName valueOf(final String reference) {
        if(reference == null) {
            return null;
        }

        // Lookup is by the exact string, so names differing in case are separate entries.
        ReferenceName ref = _Values.get(reference);
        if(ref == null) {
            ref = new ReferenceName(reference);
            // putIfAbsent keeps the first stored instance, but this thread still returns its own,
            // so a race can yield two distinct yet equal instances.
            _Values.putIfAbsent(reference, ref);
        }
        return ref;
    }
}
