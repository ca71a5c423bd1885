package de.galbevo.firstspirit.client.common.locale;

import java.util.Locale;
import java.util.MissingResourceException;

/**
 * This class provides the access to the localized texts.
 */
public final class CMSResourceBundle {

    private CMSResourceBundle() {
        // just for instantiation prevention
    }

    /** the resource bundle */
    private static ExtendedResourceBundle _resBundle;
    /**
     * Set only together with the bundle in getResourceBundle; stays as last set even after
     * resetResourceBundle.
     */
    private static Locale _locale;

    /**
     * Retrieve the locale of the resource-bundle provided by this object.
     *
     * @return the locale of the {@link #getResourceBundle() resource bundle}.
     */
    @Deprecated
    public static Locale getLocale() {
        getResourceBundle(); // make sure locale and bundle are initialized
        return _locale;
    }

    /**
     * Returns the lazily cached resource bundle of this class (that is with an additional placeholder replacement).
     *
     * @return the resource bundle of this class.
     */
    @Deprecated
    public static ExtendedResourceBundle getResourceBundle() {
        // The check and assignment are not synchronized, so concurrent first calls may each build
        // a bundle; the last assignment wins.
        if (_resBundle != null) {
            return _resBundle;
        }
        // Passed as the final fallback to the provider, which is asked again for this locale if
        // the configured locale yields nothing.
        final Locale fallBackLocale = new Locale("en", "EN");
        _resBundle = LocaleSpecificContentProviders.determineLocaleSpecificContent(new LocaleSpecificContentProvider<ExtendedResourceBundle>() {
            @Override
            public ExtendedResourceBundle getLocaleSpecificContent(Locale locale) {
                return getResourceBundle(locale);
            }
        }, fallBackLocale);
        // Null means no bundle was found even for the fallback; getString and getObject will then
        // throw NullPointerException.
        if (_resBundle != null) {
            _locale = _resBundle.getLocale();
        }
        else {
            // The determination step may still have changed the JVM default locale to the
            // configured one.
            _locale = fallBackLocale; // will be returned by getLocale() - yet not affecting the default Java locale
        }
        return _resBundle;
    }

    public static void resetResourceBundle() {
        // The next getResourceBundle call determines the locale again and may change the default
        // locale again.
        _resBundle = null;
    }

    /**
     * @return extended locale-specific {@link java.util.ResourceBundle}, <code>null</code> if none found
     */
    private static ExtendedResourceBundle getResourceBundle(Locale locale) {
        try {
            return ResourceBundleUtil.getExtendedBundle("de.galbevo.firstspirit.client.common.locale.GUIResources", locale);
        }
        catch (MissingResourceException e) {
            // Returning null lets the provider chain move on to the next, more general locale.
            return null;
        }
    }

    /**
     * @see java.util.ResourceBundle#getString(String)
     */
    @Deprecated
    public static String getString(final String key) {
        return getResourceBundle().getString(key);
    }

    /**
     * @see java.util.ResourceBundle#getString(String)
     */
    @Deprecated
    public static String getString(final String key, final String... params) {
        return getResourceBundle().getString(key, params);
    }

    /**
     * @see java.util.ResourceBundle#getObject(String)
     */
    @Deprecated
    public static Object getObject(final String key) {
        return getResourceBundle().getObject(key);
    }
}
