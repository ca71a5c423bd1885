package de.galbevo.common.locale;

import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;

/**
 * A {@link Localization} that combines multiple other {@code Localization}s.
 *
 * All {@code Localization}s in this combination are tried for resolving a key.
 * The first non-{@code null} value is used.
 */
public class CombinedLocalization implements Localization
{
  /**
   * The {@code Localization}s in this combination.
   */
  private final Deque<Localization> _localizations;

  /**
   * The {@link MissingLocalizationHandler} to use.
   */
  private final MissingLocalizationHandler _missingLocalizationHandler;

  /**
   * Creates a new combined localization using the passed missing localization handler.
   *
   * @param missingLocalizationHandler the missing localization handler
   */
  public CombinedLocalization(final MissingLocalizationHandler missingLocalizationHandler) {
    _missingLocalizationHandler = missingLocalizationHandler;
    _localizations = new LinkedList<>();
  }

  /**
   * Adds a localization to the combination.
   *
   * @param localization the localization to add
   */
  public void addIfAbsent(final Localization localization) {
    // Null is ignored and duplicates by equals are skipped, so order of first addition decides
    // priority.
    if (localization != null && !_localizations.contains(localization)) {
      _localizations.addLast(localization);
    }
  }

  @Override
  public Locale getLocale() {
    // With no localizations the JVM default locale is reported; otherwise the first added
    // localization decides.
    if (_localizations.isEmpty()) {
      return Locale.getDefault();
    }
    return _localizations.getFirst().getLocale();
  }

  @Override
  public String getMessage(final String key, final String... params) {
    // Localizations are tried in insertion order and the first non-null message wins.
    for (final Localization localization : _localizations) {
      final String value = localization.getMessage(key, params);
      if (value != null) {
        return value;
      }
    }
    // The handler is only told about a miss; callers still receive null.
    _missingLocalizationHandler.report(key);
    return null;
  }

  @Override
  public String requireMessage(final String key, final String... params) throws MissingResourceException {
    // Asks each delegate via getMessage rather than requireMessage, so a delegate's miss returns
    // null and the next one is tried; the handler is not notified here.
    for (final Localization localization : _localizations) {
      final String value = localization.getMessage(key, params);
      if (value != null) {
        return value;
      }
    }
    throw new MissingResourceException(MissingLocalizationHandler.MISSING_RESOURCE_KEY_IDENTIFIER + key, CombinedLocalization.class.getName(), key);
  }

  @Override
  public List<String> getKeys() {
    // Keys are concatenated per localization without removing duplicates.
    final List<String> keys = new LinkedList<>();
    for (final Localization localization : _localizations) {
      keys.addAll(localization.getKeys());
    }
    return keys;
  }

  /**
   * @return an unmodifiable collection of all {@code Localization}s in this combination.
   */
  public Collection<Localization> getLocalizations() {
    return Collections.unmodifiableCollection(_localizations);
  }
}
