/*
 * Lists the languages that resource bundles are kept in, each with a base language, a flag for
 * needing translation, and a flag for official support. DE is its own base, and every other
 * language uses DE as its base. TR is the only language that is not officially supported.
 * ResourceBundle.getFile compares against FALLBACK, which starts as EN, to decide when to use the
 * file without a language suffix.
 */
package de.galbevo.firstspirit.common;

import java.util.EnumSet;
import java.util.Locale;

public enum ResourceLanguage
{
  DE(null, false),
  EN(DE, false),
  ES(DE, true),
  FR(DE, true),
  RU(DE, true),
  IT(DE, true),
  TR(DE, true, false),
  NL(DE, true);

  public static ResourceLanguage FALLBACK = EN;

  private final ResourceLanguage _base;
  private final boolean _toBeTranslated;
  private final boolean _officiallySupported;

  ResourceLanguage(final ResourceLanguage base, final boolean toBeTranslated)
  {
    this(base, toBeTranslated, true);
  }

  ResourceLanguage(final ResourceLanguage base, final boolean toBeTranslated, final boolean officiallySupported)
  {
    // A constant cannot pass itself as a constructor argument, so null stands for itself;
    // DE.getBaseLanguage() returns DE.
    _base = base != null ? base : this;
    _toBeTranslated = toBeTranslated;
    _officiallySupported = officiallySupported;
  }

  public String getAbbreviation()
  {
    // The name is already upper case, so DE gives "DE"; ResourceBundle lower-cases it for file
    // names.
    return toString().toUpperCase(Locale.ENGLISH);
  }

  public ResourceLanguage getBaseLanguage()
  {
    return _base;
  }

  public boolean isToBeTranslated()
  {
    return _toBeTranslated;
  }

  public boolean isOfficiallySupported()
  {
    return _officiallySupported;
  }

  public static ResourceLanguage forAbbreviation(final String abbreviation)
  {
    try
    {
      // Case is ignored: "fr" gives FR, an unknown code gives null, and a null argument throws
      // NullPointerException.
      return valueOf(abbreviation.toUpperCase(Locale.ENGLISH));
    }
    catch (final IllegalArgumentException e)
    {
      return null;
    }
  }

  public static EnumSet<ResourceLanguage> getOfficiallySupported()
  {
    // With the current constants the set holds every language except TR.
    final EnumSet<ResourceLanguage> languages = EnumSet.noneOf(ResourceLanguage.class);
    for (final ResourceLanguage language : ResourceLanguage.values())
    {
      if (language.isOfficiallySupported())
      {
        languages.add(language);
      }
    }
    return languages;
  }
}
