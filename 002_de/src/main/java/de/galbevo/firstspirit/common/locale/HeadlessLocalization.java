package de.galbevo.firstspirit.common.locale;

import de.galbevo.common.locale.LoggingMissingLocalizationHandler;
import de.galbevo.common.locale.MissingLocalizationHandler;

/**
 * a localization for headless clients
 */
public class HeadlessLocalization extends ExtendedResourceBundleBasedLocalization {

  /**
   * The shared instance logs missing keys and skips frames of the base class when naming the
   * caller.
   */
  private static final HeadlessLocalization INSTANCE = new HeadlessLocalization(new LoggingMissingLocalizationHandler(HeadlessLocalization.class, CLASSES_TO_IGNORE));

  /**
   * a resourcebundle based localization containing all default messages
   *
   * @param missingLocalizationHandler how to handle requests to missing localization keys
   */
  public HeadlessLocalization(final MissingLocalizationHandler missingLocalizationHandler) {
    // Every instance reads the same fixed bundle; only the handling of missing keys differs.
    super("de.galbevo.firstspirit.common.locale.BasicMessages", missingLocalizationHandler);
  }

  /**
   * default instance, which logs whenever a requested localization key is not found
   */
  public static HeadlessLocalization instance() {
    return INSTANCE;
  }
}
