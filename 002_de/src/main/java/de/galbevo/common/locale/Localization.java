/*
 * Declares the locale, message lookup by key with parameters in a plain and a throwing form, and
 * the known keys.
 */
package de.galbevo.common.locale;

import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;

public interface Localization
{
  Locale getLocale();

  String getMessage(String key, String... parameters);

  String requireMessage(String key, String... parameters) throws MissingResourceException;

  List<String> getKeys();
}
