package de.galbevo.firstspirit.client.common.locale;

import de.galbevo.common.base.Logging;

import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Can determine (or at least try to determine) some content that is specific for the {@link Locale} that the runtime is configured for.
 */
public class LocaleSpecificContentProviders {

    /** Name of the system property that can define the {@link Locale} that JVM runtime will eventually set as default one (iff possible). */
    static final String LOCALE_PROPERTY = "locale";

    static final String NO_RESOURCE_BUNDLE_FOUND_FOR_LOCALE = "No resource bundle found for locale";

    /**
     * Determines some locale-specific content.
     *
     * @param <T> required return type
     * @param provider to provide the locale specific content
     * @param fallBackLocale locale to ask the provider for if no other locale provides content, this must not be <code>null</code>
     * @return runtime-configured locale-specific content or <code>null</code> if none could be determined
     */
    public static <T> T determineLocaleSpecificContent(final LocaleSpecificContentProvider<T> provider, final Locale fallBackLocale) {
        // The property is read fresh on every call; without it the current JVM default is used.
        final String localeName = System.getProperty(LOCALE_PROPERTY, null);
        Locale locale = readLocale(localeName);
        T content = provider.getLocaleSpecificContent(locale);
        // Lookup order: full locale, then without variant, then language with matching country,
        // then language only, then the fallback.
        if (content == null && !locale.getVariant().isEmpty()) {
            locale = new Locale(locale.getLanguage(), locale.getCountry()); // eliminate the variant
            content = provider.getLocaleSpecificContent(locale);
        }
        if (content == null) {
            // For "de" this tries de_DE; for "en" it tries en_EN, not en_US.
            locale = new Locale(locale.getLanguage(), locale.getLanguage().toUpperCase(Locale.ENGLISH), ""); // try the country named like the language (e.g. de_DE)
            content = provider.getLocaleSpecificContent(locale);
        }
        if (content == null) {
            locale = new Locale(locale.getLanguage(), "", ""); // language only
            content = provider.getLocaleSpecificContent(locale);
        }
        if (content == null) {
            Logging.logInfo(NO_RESOURCE_BUNDLE_FOUND_FOR_LOCALE + " '" + locale + '\'', LocaleSpecificContentProviders.class);
            // The JVM default still becomes the language-only locale tried last, not the fallback
            // locale.
            content = provider.getLocaleSpecificContent(fallBackLocale);
        }
        // Changes the JVM-wide default locale as a side effect of every lookup.
        if (!locale.equals(Locale.getDefault())) {
            Locale.setDefault(locale); // affect VM only if desired Java locale actually differs
        }
        return content;
    }

    static Locale readLocale(final String localeName) {
        if (localeName != null) {
            try {
                final StringTokenizer st = new StringTokenizer(localeName, "_");
                // Tokens are split on '_'; "de_at_x" gives language "de", country "AT", variant
                // "x".
                final String language = st.hasMoreTokens() ? st.nextToken().toLowerCase(Locale.ENGLISH) : localeName;
                final String country =  st.hasMoreTokens() ? st.nextToken().toUpperCase(Locale.ENGLISH) : "";
                final String variant =  st.hasMoreTokens() ? st.nextToken() : "";
                return new Locale(language, country, variant);
            }
            catch (Throwable t) {
                // Any failure, such as an illegal locale part, is logged and the JVM default is
                // used instead.
                Logging.logInfo("Could not read locale from '" + localeName + "': " + t.getMessage(), LocaleSpecificContentProviders.class);
                // fall back to default locale...
            }
        }
        return Locale.getDefault();
    }

    private LocaleSpecificContentProviders() {}

}
