package de.galbevo.firstspirit.client.common.locale;

/**
 * This interface indicates that an exception may be localized.
 * Creates a locale-specific message.
 *
 */
public interface Localizable {

    /**
     * Keys of the locale-specific strings.
     * The descriptor serves as key for the lookup in the locale-specific
     * {@link java.util.ResourceBundle}.
     *
     * @see #toFormattedString(java.lang.String)
     */
    public String getDescriptor();

    /**
     * Create a locale-specific string.
     *
     * @see #getDescriptor()
     */
    public String toFormattedString(String unformattedString);

}
