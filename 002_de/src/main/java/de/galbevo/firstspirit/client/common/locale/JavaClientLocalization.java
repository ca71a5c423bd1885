package de.galbevo.firstspirit.client.common.locale;

import de.galbevo.common.locale.MissingLocalizationHandler;
import de.galbevo.firstspirit.common.locale.ExtendedResourceBundleBasedLocalization;

/**
 * The localization of the java clients: the texts of the client resource bundle (see {@link CMSResourceBundle}).
 * Loaded by name through {@link de.galbevo.firstspirit.common.locale.Localizations}.
 */
public class JavaClientLocalization extends ExtendedResourceBundleBasedLocalization {

  public JavaClientLocalization(final MissingLocalizationHandler missingLocalizationHandler) {
    // The base name of the bundle is fixed here, so moving or renaming the GUIResources files
    // requires changing this string.
    super("de.galbevo.firstspirit.client.common.locale.GUIResources", missingLocalizationHandler);
  }
}
