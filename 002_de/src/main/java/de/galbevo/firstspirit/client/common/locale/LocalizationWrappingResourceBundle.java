/*
 * Adapts a Localization to the ResourceBundle API so code expecting a bundle, such as
 * LocalizableError formatting, can read its messages.
 */
package de.galbevo.firstspirit.client.common.locale;

import de.galbevo.common.locale.Localization;

import java.util.Enumeration;
import java.util.Objects;
import java.util.ResourceBundle;

/**
 * A {@link ResourceBundle} view of a {@link Localization}; key enumeration is not supported.
 */
public class LocalizationWrappingResourceBundle extends ResourceBundle {

    private final Localization _localization;

    LocalizationWrappingResourceBundle(final Localization localization) {
        _localization = localization;
    }

    @Override
    public Enumeration<String> getKeys() {
        throw new UnsupportedOperationException("unsupported");
    }

    @Override
    protected Object handleGetObject(final String key) {
        // A null message makes ResourceBundle.getObject throw MissingResourceException, since no
        // parent bundle is set.
        return _localization.getMessage(Objects.requireNonNull(key));
    }
}
