/*
 * Serves localized messages from a single extended resource bundle, which the constructor looks up
 * once for Locale.ENGLISH through LocaleSpecificContentProviders, passing this object as the
 * provider. When no bundle is found, _bundle stays null and every accessor falls back: getLocale
 * gives the JVM default, getKeys is empty, requireMessage throws MissingResourceException, and
 * getMessage reports the key to the handler and returns null.
 */
package de.galbevo.firstspirit.common.locale;

import de.galbevo.common.locale.IgnoringMissingLocalizationHandler;
import de.galbevo.common.locale.Localization;
import de.galbevo.common.locale.MissingLocalizationHandler;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.common.locale.LocaleSpecificContentProvider;
import de.galbevo.firstspirit.client.common.locale.LocaleSpecificContentProviders;
import de.galbevo.firstspirit.client.common.locale.ResourceBundleUtil;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;

public class ExtendedResourceBundleBasedLocalization
    implements Localization, LocaleSpecificContentProvider<ExtendedResourceBundle> {

  /**
   * Holds only this class's name; HeadlessLocalization passes it to its
   * LoggingMissingLocalizationHandler.
   */
  protected static final List<String> CLASSES_TO_IGNORE = Collections.singletonList(ExtendedResourceBundleBasedLocalization.class.getName());
  private final String _baseName;
  private final MissingLocalizationHandler _missingLocalizationHandler;
  private final ExtendedResourceBundle _bundle;

  protected ExtendedResourceBundleBasedLocalization(final String baseName, final MissingLocalizationHandler missingLocalizationHandler) {
    _baseName = baseName;
    _missingLocalizationHandler = missingLocalizationHandler;
    // _baseName is assigned before this lookup because getLocaleSpecificContent, reached through
    // this object as provider, reads it.
    _bundle = LocaleSpecificContentProviders.determineLocaleSpecificContent(this, Locale.ENGLISH);
  }


  /**
   * @return the internal bundle, or {@code null} if none was found.
   * You may access the keys via {@link #getKeys()}
   */
  public ExtendedResourceBundle getBundle() {
    return _bundle;
  }


  @Override
  public Locale getLocale() {
    if (_bundle != null) {
      return _bundle.getLocale();
    }
    return Locale.getDefault();
  }

  @Override
  public String getMessage(final String key, final String... parameters) {
    try {
      // A missing bundle and a key the bundle cannot supply both arrive here as
      // MissingResourceException, so both are reported the same way.
      return requireMessage(key, parameters);
    } catch (MissingResourceException e) {
      _missingLocalizationHandler.report(key);
      return null;
    }
  }

  @Override
  public String requireMessage(String key, String... parameters) throws MissingResourceException {
    if (_bundle != null){
      return _bundle.getMessage(key, parameters);
    }
    // The exception carries this class name and the key, so callers of requireMessage can tell
    // which key was absent.
    throw new MissingResourceException("missing resource key: " + key, ExtendedResourceBundleBasedLocalization.class.getName(), key);
  }

  @Override
  public List<String> getKeys() {
    if (_bundle != null) {
      // Collections.list copies the bundle's Enumeration into a new list, so callers get a List
      // rather than a live enumeration.
      return Collections.list(_bundle.getKeys());
    }
    return Collections.emptyList();


  }

  @Override
  public ExtendedResourceBundle getLocaleSpecificContent(final Locale locale) {
    try {
      final ExtendedResourceBundle extendedBundle = ResourceBundleUtil.getExtendedBundle(_baseName, locale);
      // The bundle itself gets the ignoring handler, so reporting of missing keys is left to
      // _missingLocalizationHandler in getMessage.
      extendedBundle.setMissingLocalizationHandler(IgnoringMissingLocalizationHandler.instance());
      return extendedBundle;
    } catch (final MissingResourceException ignored) {
      // A failed lookup yields null, which the constructor stores and which selects the fallbacks
      // in the other methods.
      return null;
    }
  }

}
