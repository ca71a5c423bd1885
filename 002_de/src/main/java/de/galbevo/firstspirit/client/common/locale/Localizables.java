/*
 * Static helpers that turn Localizable exceptions and errors into display text, looking up the
 * descriptor in a ResourceBundle or a Localization and filling parameters via toFormattedString.
 * When no text is found the descriptor itself is returned, and other exceptions keep their plain
 * getMessage.
 */
package de.galbevo.firstspirit.client.common.locale;

import de.galbevo.common.LocalizableError;
import de.galbevo.common.base.Logging;
import de.galbevo.common.locale.Localization;
import de.galbevo.firstspirit.agency.LocalizationAgent;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Helpers to create localized messages for {@link Localizable}s.
 */
public enum Localizables {
    /**
     * An enum with no constants, so it cannot be instantiated and only its static methods are
     * used.
     */
    ;

    private static final Class<Localizables> OUR_IDENTITY = Localizables.class;

    /**
     * Returns the formatted message for the given localizable, or its descriptor if no message is found.
     */
    public static String getMessage(final Localizable localizable, final ResourceBundle resourceBundle) {
        String message = null;
        try {
            final String format = resourceBundle.getString(localizable.getDescriptor());
            // A text ending with the descriptor counts as missing: for descriptor "err_x", an
            // ExtendedResourceBundle returns "missing resource key: err_x", which ends with
            // "err_x", so the result is "err_x".
            if (!format.endsWith(localizable.getDescriptor())) {
                message = localizable.toFormattedString(format);
            }
        }
        catch (MissingResourceException e) {
            // Logged at debug level only; the descriptor is still returned below.
            Logging.logDebug(e.toString(), e, OUR_IDENTITY);
        }
        return message == null ? localizable.getDescriptor() : message;
    }

    /**
     * Returns the localized message for {@link Localizable} exceptions, otherwise the exception's own message.
     */
    public static String getExceptionMessage(final Exception exception, final ResourceBundle resourceBundle) {
        if (exception instanceof Localizable) {
            return getMessage((Localizable)exception, resourceBundle);
        }
        else {
            return exception.getMessage();
        }
    }


    /**
     * Returns the localized message for {@link Localizable} and {@link LocalizableError} exceptions,
     * otherwise the exception's own message.
     */
    public static String getExceptionMessage(final Exception exception, final LocalizationAgent localizationAgent) {
        // Localizable is checked first, so an exception that is also a LocalizableError takes this
        // path.
        if (exception instanceof Localizable) {
            return localizationAgent.getLocalizedMessage((Localizable)exception);
        }
        else if (exception instanceof LocalizableError) {
            return localizationAgent.getLocalizedMessage((LocalizableError)exception);
        }
        else {
            return exception.getMessage();
        }
    }

    public static String getMessage(final Localizable localizable, final Localization localization) {
        final String resourceKey = localizable.getDescriptor();
        final String format = localization.getMessage(resourceKey);
        // Here a null from the Localization, not a placeholder text, marks the key as missing.
        if (format != null) {
            return localizable.toFormattedString(format);
        }
        Logging.logDebug("Missing localization for '" + resourceKey + "' in '" + localization + "'", OUR_IDENTITY);
        return resourceKey;
    }

    public static String getMessage(final LocalizableError localizableError, final Localization localization) {
        // The error formats itself against a ResourceBundle, so the Localization is adapted to
        // that API.
        final ResourceBundle bundle = new LocalizationWrappingResourceBundle(localization);
        return localizableError.getLocalizedMessage(bundle);
    }
}
