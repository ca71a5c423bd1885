/*
 * Chooses the language for a root page request and loads the matching localized message bundle.
 * getCurrentLocale tries the "locale" parameter, then the session attribute, then the browser's
 * preferred languages, and ends at BASE_LANGUAGE; an accepted parameter or session value is
 * written back to the session. getCurrentBundle joins that choice with the shared instance, while
 * getString takes its locale from a broker's localization agent instead.
 */
package de.galbevo.firstspirit.client.root;

import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.common.locale.ResourceBundleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;

import javax.servlet.http.HttpServletRequest;

/**
 * Loads the localized resources of the root page.
 */
public class RootResourceBundle {
    public static final String BASE_LANGUAGE = "de";
    public static final String UNIVERSAL_LANGUAGE = "en";
    /**
     * getCurrentLocale and isAvailable match these codes exactly, so only bare language codes such
     * as "fr" are accepted.
     */
    public static final List<String> SUPPORTED_LANGUAGES = new ArrayList<>(Arrays.asList("de", "en", "es", "fr", "it", "nl", "ru"));
    private static final String RESOURCE_NAME = "FS4root";
    /**
     * Created on the first getInstance call and shared afterwards.
     */
    private static RootResourceBundle INSTANCE;

    public ExtendedResourceBundle loadResourceBunde(String language) {
        return loadResourceBunde(new Locale(language));
    }

    public ExtendedResourceBundle loadResourceBunde(Locale locale) {
        // The bundle lives next to this class, e.g. "de.galbevo.firstspirit.client.root.FS4root".
        String name = RootResourceBundle.class.getPackage().getName() + '.' + RESOURCE_NAME;
        return ResourceBundleUtil.getExtendedBundle(name, locale);
    }

    public static Locale getCurrentLocale(HttpServletRequest request) {
        String locale = request.getParameter("locale");
        // Only a two-character parameter is considered, e.g. "locale=fr" is used but "locale=fra"
        // falls back to the session value.
        if (locale == null || locale.length() != 2) {
            if (request.getSession().getAttribute("locale") == null) {
                Enumeration en = request.getLocales();
                // The first browser language on the list is returned whole, region included. It is
                // not stored in the session.
                while (en.hasMoreElements()) {
                    Locale value = (Locale) en.nextElement();
                    if (isAvailable(value.getLanguage())) {
                        return value;
                    }
                }
                return new Locale(BASE_LANGUAGE);
            }
            locale = (String) request.getSession().getAttribute("locale");
        }
        // An unsupported code such as "pt" is not stored and yields BASE_LANGUAGE.
        if (isAvailable(locale)) {
            request.getSession().setAttribute("locale", locale);
            return new Locale(locale);
        }
        return new Locale(BASE_LANGUAGE);
    }

    public static ExtendedResourceBundle getCurrentBundle(HttpServletRequest request) {
        return RootResourceBundle.getInstance().loadResourceBunde(getCurrentLocale(request));
    }

    public static boolean isAvailable(String locale) {
        return locale != null && RootResourceBundle.SUPPORTED_LANGUAGES.contains(locale);
    }


    /**
     * Only a missing key or bundle returns defaultValue; any other failure propagates to the
     * caller.
     */
    public static String getString(final SpecialistsBroker broker, final String key, final String defaultValue) {
        try {
            final LocalizationAgent localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
            final Locale locale = localizationAgent.getLocale();

            final ExtendedResourceBundle bundle = getInstance().loadResourceBunde(locale);
            return bundle.getString(key);
        } catch (final MissingResourceException e) {
            return defaultValue;
        }
    }

    public static RootResourceBundle getInstance() {
        if (null == INSTANCE) {
            INSTANCE = new RootResourceBundle();
        }
        return INSTANCE;
    }
}
