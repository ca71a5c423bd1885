/*
 * Loads resource bundles through one shared ResourceBundle.Control that falls back to English
 * instead of the JVM default locale, optionally wrapping the result in an ExtendedResourceBundle.
 * The extended variants tag the wrapper with the requested locale, so its getLocale reports that
 * locale even when English or base texts were loaded.
 */
package de.galbevo.firstspirit.client.common.locale;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Loads resource bundles that fall back to English instead of the default locale.
 */
public enum ResourceBundleUtil {
    ;

    private static final FallbackResourceBundleControl FALLBACK_CONTROL;

    static {
        FALLBACK_CONTROL = new FallbackResourceBundleControl();
    }

    public static ResourceBundle getBundle(final String baseName) {
        return ResourceBundle.getBundle(baseName, FALLBACK_CONTROL);
    }

    public static ResourceBundle getBundle(final String baseName, final Locale locale) {
        return ResourceBundle.getBundle(baseName, locale, FALLBACK_CONTROL);
    }

    public static ResourceBundle getBundle(final String baseName, final Locale locale, final ClassLoader classLoader) {
        return ResourceBundle.getBundle(baseName, locale, classLoader, FALLBACK_CONTROL);
    }


    public static ExtendedResourceBundle getExtendedBundle(final String baseName) {
        return getExtendedBundle(baseName, Locale.getDefault());
    }

    public static ExtendedResourceBundle getExtendedBundle(final String baseName, final Locale locale) {
        // Throws MissingResourceException when no bundle is found at all; CMSResourceBundle
        // catches it to return null.
        final ResourceBundle bundle = getBundle(baseName, locale);
        return new ExtendedResourceBundle(bundle, locale);
    }

    public static ExtendedResourceBundle getExtendedBundle(final String baseName, final Locale locale, final ClassLoader classLoader) {
        final ResourceBundle bundle = getBundle(baseName, locale, classLoader);
        return new ExtendedResourceBundle(bundle, locale);
    }



    private static class FallbackResourceBundleControl extends ResourceBundle.Control {

        private static final Locale FALLBACK_LOCALE = Locale.ENGLISH;

        @Override
        public Locale getFallbackLocale(final String baseName, final Locale locale) {
            // Consulted when only the base bundle or nothing was found: for fr_FR without French
            // files English is tried next, while for en or en_US null ends the search instead of
            // retrying English.
            return FALLBACK_LOCALE.getLanguage().equals(locale.getLanguage()) ? null : Locale.ENGLISH;
        }

    }

}
