/*
 * Gives access to a project's languages, the special meta and fallback languages, lists filtered
 * for visibility or editing, and lookup by abbreviation.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.Language;

import java.util.List;
import java.util.Map;

public interface LanguageAgent {

	SpecialistType<LanguageAgent> TYPE = new SpecialistType<LanguageAgent>() {};


	Language getMasterLanguage();

	Language getMetaLanguage();

	Language getFallbackLanguage();

	List<Language> getLanguages();

	List<Language> getVisibleLanguages();

	List<Language> getEditorialLanguages();

	Map<String, Language> getProjectLanguages(boolean includeFallback);

}
