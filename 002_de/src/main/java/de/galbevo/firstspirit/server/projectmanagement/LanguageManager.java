package de.galbevo.firstspirit.server.projectmanagement;

import de.galbevo.common.PublicManager;

import java.util.List;
import java.util.Locale;

/**
 * A language manager is a server-sided component that is responsible for keeping track of a collection of languages.
 */
@PublicManager
public interface LanguageManager {

  /**
   * The <code>Managers</code> registered name of the <code>LanguageManager</code>.
   */
  String NAME = "LanguageManager";

  /**
   * The name of the language XML file.
   */
  String CMS_LANGUAGE_XML_FILE = "lang.xml";

  /**
   * Returns a collection of all language objects that exist on the server-side. This list includes all languages of the
   * associated project.
   *
   * @return A list of language objects.
   */
  List<LanguageDTO> getLanguages();

  /**
   * Returns the language object for the associated abbreviation.
   *
   * @param abbreviation The language abbreviation used for searching the language object.
   * @return The searched language object or <code>null</code> if no such a language object is available.
   */
  LanguageDTO getLanguage(String abbreviation);

  /**
   * Returns the project's default language.
   *
   * @return The default language object of this project.
   */
  LanguageDTO getDefaultLanguage();

  /**
   * Adds a new language to this project.
   *
   * @param abbreviation The language abbreviation of the new language.
   * @param name The technical name of the new language.
   * @param locale The locale of the new language.
   */
  void addNewLanguage(String abbreviation, String name, Locale locale);

  /**
   * Deletes a language from the project.
   *
   * @param abbreviation The language abbreviation used for searching the language object to delete.
   */
  void deleteLanguage(String abbreviation);

  /**
   * Saves the changes of the given {@link de.galbevo.firstspirit.server.projectmanagement.LanguageDTO}.
   *
   * @param language The language DTO to save.
   */
  void saveLanguageChanges(LanguageDTO language);

}
