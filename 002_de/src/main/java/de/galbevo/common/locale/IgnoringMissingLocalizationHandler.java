package de.galbevo.common.locale;

/**
 * An implementation of {@link MissingLocalizationHandler} that ignores missing localizations.
 */
public class IgnoringMissingLocalizationHandler implements MissingLocalizationHandler
{
  /**
   * The singleton instance.
   */
  private static final IgnoringMissingLocalizationHandler INSTANCE =
      new IgnoringMissingLocalizationHandler();

  /**
   * @return the singleton instance of this implementation.
   */
  public static IgnoringMissingLocalizationHandler instance() {
    return INSTANCE;
  }

  /**
   * Private so that instance() returns the only object.
   */
  private IgnoringMissingLocalizationHandler() {
    // nothing to do
  }

  @Override
  public void report(final String key) {
    // ignore
  }
}
