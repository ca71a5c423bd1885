package de.galbevo.firstspirit.forms;

import de.galbevo.firstspirit.access.Language;

/**
 * Supports equality-comparison for specific languages.
 *
 */
public interface LanguageRestrictedComparator
{

  /**
   * Compares two values if both are equal.
   * The implementation of this comparator depends on the given language.
   *
   * @param obj the reference object
   * @param language the language
   *
   * @return true, if both objects are 'equal'
   */
  boolean equalTo( Object obj, Language language );
}
