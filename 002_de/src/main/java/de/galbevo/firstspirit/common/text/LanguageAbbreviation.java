package de.galbevo.firstspirit.common.text;

import de.galbevo.common.GomDoc;
import de.galbevo.common.base.Logging;
import de.galbevo.common.text.Lang;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Abbreviation determining a language, e.g. "EN", "DE" and "FR". Must consist only of the following characters: A-Z, a-z, 0-9, -, and _
 *
 * @see de.galbevo.firstspirit.common.text.LanguageAbbreviation#LANGUAGES_PATTERN
 */
@GomDoc(description = "Abbreviation determining a language, e.g. EN, DE, FR.", since = "4.0")
public final class LanguageAbbreviation extends AbstractTextType<LanguageAbbreviation> implements Lang {
    /**
     * Pattern for a sole language.
     */
    protected static final String SOLE_PATTERN = "\u00a7";

    /**
     * Pattern for the fallback language.
     *
     * @see LanguageAbbreviation#fallback()
     */
    protected static final String FALLBACK_PATTERN = "\\*";

    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /** Lookup table for reusing language abbreviations. */
    private static final Map<String, LanguageAbbreviation> _Values = new ConcurrentHashMap<String, LanguageAbbreviation>();

    /**
     * Pattern for a list of languages.
     */
    public static final String LANGUAGES_PATTERN = "[-_0-9A-Z]+";

    /** Pattern for valid LanguageAbbreviation. */
    private static final String LANGUAGE_ABBREVIATION_PATTERN = LANGUAGES_PATTERN + "|" + FALLBACK_PATTERN + "|"
            + SOLE_PATTERN;

    /** Pre-compiled pattern for valid LanguageAbbreviations. */
    private static final Pattern _pattern = Pattern.compile(LANGUAGE_ABBREVIATION_PATTERN);

    /**
     * Creates a language abbreviation.
     *
     * @param language The underlying string.
     */
    private LanguageAbbreviation(final String language) {
        // The text is wrapped before the check because the super call must come first; a null
        // language throws NullPointerException there.
        super(language);
        // The pattern accepts upper-case letters, digits, hyphen and underscore, or exactly a
        // single asterisk or a single section sign; lower-case letters only pass because valueOf
        // upper-cases first.
        if(!_pattern.matcher(language).matches()) {
            throw new IllegalArgumentException("Not a valid language abbreviation: '" + language + "'!");
        }
    }

    /**
     * Returns an instance derived from the passed-in string.
     *
     * @param language The string to derive a language from.
     * @return <code>null</code> if the passed-in string is <code>null</code>, otherwise the language derived from the passed-in string.
     * @throws IllegalArgumentException if <code>string</code> is not a valid language.
     */
    public static LanguageAbbreviation valueOf(final String language) {
        if(language == null) {
            return null;
        }

        // An English locale keeps upper-casing independent of the default locale, so "en" and "EN"
        // share one cache entry.
        final String languageUpper = language.toUpperCase(Locale.ENGLISH);

        // The cache is keyed by the upper-cased text, so different spellings of case map to one
        // instance.
        LanguageAbbreviation languageAbbreviation = _Values.get(languageUpper);
        if(languageAbbreviation == null) {
            final String newFallback = "*";
            String sanitizedLanguage = languageUpper;
            // Blank or whitespace-only input is turned into the fallback "*" rather than rejected,
            // and this conversion is logged.
            if(languageUpper.trim().isEmpty()) {
                sanitizedLanguage = newFallback;
                Logging.logInfo("Applied new style for fallback language (lang='" + newFallback + "').", LanguageAbbreviation.class);
            }
            // Non-blank input is validated by the constructor, so invalid text throws
            // IllegalArgumentException and is not cached.
            languageAbbreviation = new LanguageAbbreviation(sanitizedLanguage);
            // Blank input is cached under "*", not under the blank key, so the conversion and its
            // log message repeat on each blank call.
            _Values.put(sanitizedLanguage, languageAbbreviation);
        }
        return languageAbbreviation;
    }

    /**
     * Returns the fallback language.
     *
     * @return The fallback language.
     */
    public static LanguageAbbreviation fallback() {
        // The fallback is stored under the same "*" key valueOf uses, so both paths share one
        // instance once created.
        LanguageAbbreviation languageAbbreviation = _Values.get("*");
        if(languageAbbreviation == null) {
            languageAbbreviation = new LanguageAbbreviation("*");
            _Values.put("*", languageAbbreviation);
        }
        return languageAbbreviation;
    }
}
