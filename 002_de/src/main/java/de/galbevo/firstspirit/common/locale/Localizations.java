package de.galbevo.firstspirit.common.locale;

import de.galbevo.common.base.Logging;
import de.galbevo.common.locale.CombinedLocalization;
import de.galbevo.common.locale.IgnoringMissingLocalizationHandler;
import de.galbevo.common.locale.Localization;
import de.galbevo.common.locale.LoggingMissingLocalizationHandler;
import de.galbevo.common.locale.MissingLocalizationHandler;
import de.galbevo.common.util.Util;
import de.galbevo.firstspirit.agency.LocalizationAgentImpl;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.List;

/**
 * Tool for retrieving and creating {@link Localization localizations}.
 */
public class Localizations {

  static final String REQUESTED_LOCALIZATION_NOT_FOUND = "Requested localization not found: ";
  private static final CallerInspector INSPECTOR = new CallerInspector();

  /**
   * Creates a {@link CombinedLocalization}, optionally including the client and headless localizations.
   *
   * @param resolveSystemLocalizations if {@code true}, the client and headless localizations will be added to the combination
   * @return a combined localization, optionally with the client and headless localizations.
   */
  public static CombinedLocalization createCombinedLocalization(final boolean resolveSystemLocalizations) {
    // Both this class and the class that called this method are skipped when the logging handler
    // reports who asked for a missing key.
    final List<String> classesToIgnore = Arrays.asList(Localizations.class.getName(), INSPECTOR.getCaller().getName());
    final CombinedLocalization localization = new CombinedLocalization(new LoggingMissingLocalizationHandler(CombinedLocalization.class, classesToIgnore));
    if (resolveSystemLocalizations) {
      // resolve may return null when the class cannot be loaded.
      localization.addIfAbsent(resolve("de.galbevo.firstspirit.client.common.locale.JavaClientLocalization"));
      // Both system localizations ignore misses themselves, so only the combined localization logs
      // them.
      localization.addIfAbsent(new HeadlessLocalization(IgnoringMissingLocalizationHandler.instance()));
    }

    return localization;
  }

  /**
   * Tries to resolve the {@link Localization} class with the given name. If the passed name fails to resolve to a
   * localization, {@code null} is returned.
   *
   * @param localizationName name of the localization to resolve
   * @return the resolved localization or null, if the given name cannot be resolved
   **/
  static Localization resolve(final String localizationName) {
    try {
      // Loaded through the class loader of LocalizationAgentImpl, so the class must be visible to
      // that loader.
      final Class<?> localizationClass = LocalizationAgentImpl.class.getClassLoader().loadClass(localizationName);

      if (!Localization.class.isAssignableFrom(localizationClass)) {
        // Turns a class of the wrong type into an exception that the catch below handles like any
        // other failure.
        throw new ClassCastException();
      }

      // The class needs a public constructor taking a MissingLocalizationHandler; otherwise the
      // lookup fails and null is returned.
      final Constructor<?> constructor = localizationClass.getConstructor(MissingLocalizationHandler.class);
      return Localization.class.cast(constructor.newInstance(IgnoringMissingLocalizationHandler.instance()));
    } catch (final Exception e) {
      // The stack trace is logged only in debug mode; otherwise the warning just names the class.
      if (Util.isDebugMode()) {
        Logging.logWarning(REQUESTED_LOCALIZATION_NOT_FOUND + localizationName, e, Localizations.class);
      } else {
        Logging.logWarning(REQUESTED_LOCALIZATION_NOT_FOUND + localizationName, Localizations.class);
      }
      return null;
    }
  }


  private static class CallerInspector extends SecurityManager {
    /**
     * Returns the class of the method which called {@link #getCaller()}.
     */
    Class<?> getCaller() {
      // Index 0 is CallerInspector itself, and index 1 is the class whose method called getCaller.
      return getClassContext()[1];
    }
  }

}
