package de.galbevo.firstspirit.common.text;

import de.galbevo.firstspirit.client.common.locale.AbstractWrappingLocalizableRuntimeException;

/**
 * Thrown to indicate that an error occurred during creation of a {@link Designator} instance.
 */
public class InvalidDesignatorException extends AbstractWrappingLocalizableRuntimeException {
    private static final long serialVersionUID = 1L;

    /** The localization descriptor for the message of this exception. */
    public static final String INVALID_DESIGNATOR_DESCRIPTOR =
            "de.galbevo.firstspirit.common.text.Designator_Invalid";

    /** The default English message for this exception. */
    protected static final String INVALID_DESIGNATOR_MESSAGE = "Not a valid designator: ${name}!";

    /**
     * The name is passed into the message parameters, so the localized text can show the rejected
     * value.
     */
    public InvalidDesignatorException(final String name) {
        super(createCheckedException(name));
    }

    /**
     * The descriptor selects the localized message, and the English message is the fallback, with
     * its name placeholder filled from the parameter.
     */
    private static CheckedException createCheckedException(final String name) {
        final CheckedException checkedException =
                new CheckedException(INVALID_DESIGNATOR_DESCRIPTOR, INVALID_DESIGNATOR_MESSAGE);
        checkedException.addParameter("name", name);
        return checkedException;
    }
}
