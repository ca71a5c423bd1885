package de.galbevo.firstspirit.common.text;

import de.galbevo.common.GomDoc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Unique template name of arbitrary length. Must consist only of the following characters: A-Z, a-z, _, - and 0-9
 *
 * @deprecated Just do <code>ReferenceName.valueOf(templateRefName)</code> – does the same.
 */
@GomDoc(description = "Unique template name of arbitrary length. Must consist only of the following characters: A-Z, a-z, _, - and 0-9", since = "4.0")
@Deprecated
public class TemplateReferenceName extends ReferenceName {
    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /** Lookup table for reusing template reference names. */
    private static final Map<String, TemplateReferenceName> _Values = new ConcurrentHashMap<String, TemplateReferenceName>();

    /**
     * Creates a template reference name.
     *
     * @param reference The string to derive a template reference name from.
     * @throws IllegalArgumentException if <code>string</code> is not a valid template reference name.
     */
    private TemplateReferenceName(final String reference) {
        // The inherited constructor checks the text, so invalid names throw
        // IllegalArgumentException here too.
        super(reference);
    }

    /**
     * Returns an instance derived from the passed-in string.
     *
     * @param reference the string to derive a template reference name from.
     * @return <code>null</code> if the passed-in string is <code>null</code>, otherwise the template reference name derived from the passed-in string.
     * @throws IllegalArgumentException if <code>string</code> is not a valid template reference name.
     */
    public static TemplateReferenceName valueOf(final String reference) {
        if(reference == null) {
            return null;
        }

        // This cache is separate from the one in ReferenceName, so the same text can exist as both
        // types, and they are not equal because equals compares runtime classes.
        TemplateReferenceName templateRef = _Values.get(reference);
        // The get-then-put is not atomic, so two threads may build two instances for the same
        // name; the later put wins.
        if(templateRef == null) {
            templateRef = new TemplateReferenceName(reference);
            _Values.put(reference, templateRef);
        }
        return templateRef;
    }
}
