package de.galbevo.firstspirit.access;

import java.util.Locale;

/**
 * A language is a locale usually; both a language abbreviation (e.g. "en"
 * for english, "de" for german) and its locale count as languages.
 *
 */
public interface Language extends Comparable<Language> {

	/**
	 * Short language key, e.g. "en" or "de", as opposed to the display names, which are looked up
	 * per viewing language.
	 */
	String getAbbreviation();

	String getName();

	void setName(final String name);

	String getDisplayName(Language language);

	void setDisplayName(Language language, final String displayName);

	String getHTMLEncoding();

	void setHTMLEncoding(final String htmlEncoding);

	/**
	 * Read as a plain flag here; no other method of this interface consults it.
	 */
	boolean shouldGenerate();

	void setGenerate(boolean generate);

	boolean ignoreValidation();

	void setIgnoreValidation(boolean ignoreValidation);

	Locale getLocale();

	void setLocale(final Locale locale);

	boolean isMasterLanguage();

	void setMasterLanguage(boolean masterLanguage);
}
