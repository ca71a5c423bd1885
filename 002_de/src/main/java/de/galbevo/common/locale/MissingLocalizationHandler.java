package de.galbevo.common.locale;

/**
 * A handler for missing localizations.
 */
public interface MissingLocalizationHandler
{
  /**
   * The prefix used when reporting a missing localization.  See {@link #report(String)}.
   */
  public static final String MISSING_RESOURCE_KEY_IDENTIFIER = "missing resource key: ";

  /**
   * Reports a missing localization for the given key.
   *
   * @param key the key
   */
  public void report(String key);
}
