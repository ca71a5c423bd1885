/*
 * Declares a single accessor for the current Language.
 */
package de.galbevo.firstspirit.parser;

import de.galbevo.firstspirit.access.Language;

public interface LanguageProvider {
  Language getLanguage();
}
