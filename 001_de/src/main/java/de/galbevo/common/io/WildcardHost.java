package de.galbevo.common.io;

import java.io.Serializable;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Matches host names with a single wildcard ({@code '*'}) pointing to a sub domain.
 *
 * Examples for invalid wildcards:
 * <ul>
 *   <li>{@code *}</li>
 *   <li>{@code *.emp}</li>
 *   <li>{@code abc.*.def}</li>
 * </ul>
 */
public class WildcardHost implements Serializable {

  private static final long serialVersionUID = 1L;

  private static final String META_CHARACTERS = ".$+?|^\\[]{}()";
  /**
   * The wildcard matches exactly one label with no dots, so "*.a.b" matches "x.a.b" but not
   * "x.y.a.b" or "a.b".
   */
  private static final String MATCHER = "[^\\.]*";
  /**
   * A last label made only of digits, or empty, counts as an invalid top-level domain, e.g.
   * "*.abc.123".
   */
  private static final String INVALID_TLD = ".*\\.\\d*";

  private final Pattern _pattern;

  /**
   * Create a checker for a single wildcard host name.
   *
   * @param hostNameWildcard host name wildcard
   * @throws IllegalArgumentException illegal host name wildcard
   */
  WildcardHost(final String hostNameWildcard) throws IllegalArgumentException {
    validate(hostNameWildcard);
    // Case-insensitive matching lets the lower-cased regex also match host names in upper case.
    _pattern = Pattern.compile(toRegex(hostNameWildcard), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  }

  /**
   * @param hostName host name to match against wildcard
   * @return {@code true} if {@code hostName} matches the wildcard
   */
  public boolean matches(final String hostName) {
    return _pattern.matcher(hostName).matches();
  }

  /**
   * Check if a host name matches a wildcard.
   *
   * @param hostNameWildcard with at most one wildcard
   * @param hostName host name to match
   * @return {@code true} if host name matches wildcard
   */
  public static boolean matches(final String hostNameWildcard, final String hostName) {
    final WildcardHost matcher = new WildcardHost(hostNameWildcard);
    return matcher.matches(hostName);
  }

  private static void validate(final String hostNameWildcard) throws IllegalArgumentException {
    // Every rule below depends on these counts, so a pattern with no wildcard passes them and
    // matches literally.
    final long wildcards = hostNameWildcard.chars().filter(c -> c == '*').count();

    // multiple wildcards not allowed
    if (wildcards > 1) {
      throw new IllegalArgumentException("Multiple wildcards detected: " + hostNameWildcard);
    }

    final long points = hostNameWildcard.chars().filter(c -> c == '.').count();

    // "hostname" and "*" are too general and not allowed
    if (points == 0 && wildcards > 0) {
      throw new IllegalArgumentException("Illegal wildcard, too general: " + hostNameWildcard);
    }

    // "*.com" and "*.de" are too general and not allowed
    if (points == 1 && hostNameWildcard.startsWith("*.")) {
      throw new IllegalArgumentException("Illegal wildcard, too general: " + hostNameWildcard);
    }

    // wildcard has to be at a sub domain
    if (hostNameWildcard.contains(".*.") || hostNameWildcard.endsWith(".*")) {
      throw new IllegalArgumentException("Illegal sub domain wildcard: " + hostNameWildcard);
    }

    // "*.abc.123" has an illegal top-level domain
    if (points > 0 && wildcards > 0 && hostNameWildcard.matches(INVALID_TLD)) {
      throw new IllegalArgumentException("Illegal top-level domain: " + hostNameWildcard);
    }
  }

  /**
   * Metacharacters are escaped so that, for example, "." matches only a literal dot.
   */
  private static String toRegex(final String hostNameWildcard) {
    final StringBuilder wildcard = new StringBuilder(hostNameWildcard.toLowerCase(Locale.ROOT).trim());

    for (int i = 0; i < wildcard.length(); i++) {
      char c = wildcard.charAt(i);
      if (c == '*') {
        wildcard.replace(i, i + 1, MATCHER);
        // The index skips the inserted matcher text so its characters are not escaped again.
        i += MATCHER.length() - 1;
      }
      // '*' is not in the metacharacter set, so a replaced wildcard never also gets a backslash.
      if (META_CHARACTERS.indexOf(c) != -1) {
        wildcard.insert(i, '\\');
        i++;
      }
    }

    return wildcard.toString();
  }
}
