package de.galbevo.firstspirit.client.access.editor.swing;

import de.galbevo.common.util.Pair;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Access to the spell checker service of the FirstSpirit server.
 */
public interface SpellService {

  /**
   * Name of the default dictionary.
   */
  String DEFAULT_DICTIONARY = "default";
  /**
   * Encoding used to read and write dictionary files.
   */
  String DICTIONARY_FILE_ENCODING = "UTF-8";
  /**
   * Prefix marking server-wide dictionaries, in contrast to PROJECT_PREFIX.
   */
  String SERVER_PREFIX = "srv_";
  String PROJECT_PREFIX = "prj_";

  /**
   * Returns true if the spell checking for passed locale is supported.
   *
   * @param locale    the locale to check
   * @param projectId the project to check
   * @return whether spell checking is supported for the locale
   */
  boolean isLocaleSupported(final Locale locale, long projectId);

  /**
   * Checks the spelling of passed words.
   *
   * @param locale The locale which should be used for spell checking.
   * @param words  The words which should be checked.
   * @param projectId project which should be used for spell checking.
   * @return found errors by their resulted suggestions if any
   */
  List<Pair<String, List<String>>> checkSpelling(final Locale locale, final Collection<String> words, long projectId);

  /**
   * Checks the spelling of a single word.
   *
   * @param locale the locale which should be used for spell checking
   * @param word   the word which should be checked
   * @param projectId project which should be used for spell checking.
   * @return possible resulted suggestion list. If there is no spell error the returned list is empty
   */
  List<String> checkSpelling(final Locale locale, final String word, long projectId);

  /**
   * Returns suggestions for a single word in the given locale and project.
   */
  List<String> getSuggestions(final Locale locale, final String word, long projectId);

  /**
   * @return all possible dictionaries in this repository for attaching to some project
   * as well as server wide configured dictionaries
   */
  DictionaryConfiguration getServerDictionaryConfiguration();

  /**
   * Get project configured dictionaries
   *
   * @param projectId ProjectId to get the dictionary data from
   * @return Returns configuration of the project specified by {@code projectId}.
   */
  DictionaryConfiguration getDictionaryConfiguration(final long projectId);

  /**
   * Removes a dictionary with given name from all spellCheck-enabled projects.
   *
   * @param dictionaryFullName full name of the dictionary
   */
  void removeDictionaryFromProjects(final String dictionaryFullName);

  /**
   * Checks if spell checking is enabled for given project at all
   */
  boolean isSpellCheckingEnabled(final long projectId);

  /**
   * Returns the list of all project accessible dictionaries for the given user
   *
   * @return full name of the dictionaries available to the project for the user
   */
  List<String> getReadWriteableDictionaries(long projectId, long userId);

  /**
   * Add the given word to the dictionary with the given name, locale, projectId and principal id.
   *
   * @param locale          of the spellchecked text input field
   * @param word            that should be added to the dictionary
   * @param dictionaryName  of dictionary, where the given {@code word} should be added to
   * @param projectId       of the project, where the given {@code word} is used
   * @param principalId     id of the principal adding the word
   */
  void addWord(final Locale locale, String word, final String dictionaryName, final long projectId, final long principalId);

  /**
   * Use this method, to fire the change of a file.
   *
   * @param fileName of the changed file
   */
  void fireFileChanged(final String fileName);

  /**
   * Use this method to fire the change of a file.
   *
   * @param parentPath of the changed file
   * @param fileName of the changed file
   * @param projectId of the project the file belongs to
   */
  void fireFileChanged(final String parentPath, final String fileName, final long projectId);
}
