/*
 * Runtime exception base that wraps a LocalizableException, plus a nested checked localizable
 * exception that carries a default text. Because the wrapper delegates getMessage, a wrapped
 * CheckedException reports that text with its ${name} spacers filled.
 */
package de.galbevo.firstspirit.client.common.locale;

public abstract class AbstractWrappingLocalizableRuntimeException extends LocalizableRuntimeException {
    protected AbstractWrappingLocalizableRuntimeException(final LocalizableException localizableException) {
        super(localizableException);
    }

    /**
     * A {@link LocalizableException} whose message is the given default message with its parameters substituted.
     */
    public static class CheckedException extends LocalizableException {
        private String _defaultMessage;

        public CheckedException(final String descriptor, final String defaultMessage, final Throwable cause) {
            super(descriptor, null, cause);
            _defaultMessage = defaultMessage;
        }

        public CheckedException(final String descriptor, final String defaultMessage) {
            this(descriptor, defaultMessage, null);
        }

        @Override
        public String getMessage() {
            // Parameters start as null, so the default text comes back unchanged until
            // addParameter supplies values.
            return toFormattedString(_defaultMessage);
        }
    }
}
