/*
 * Lower-cases a string code point by code point, so surrogate pairs are converted as one
 * character, not as two separate chars.
 */
package de.galbevo.firstspirit.server.search.store;

public final class LuceneUtil {

  private LuceneUtil() {
    // Throwing here blocks instantiation even through reflection.
    throw new IllegalStateException();
  }

  /**
   * Returns the same instance when nothing changes, e.g. "abc" stays the given object while "ABC"
   * yields a new string "abc"; the conversion does not depend on the default locale.
   */
  public static String toLowerCase(final String pattern) {
    boolean replaced = false;
    final char[] chars = pattern.toCharArray();
    for (int index = 0, len = chars.length; index < len; ) {
      char c = chars[index];
      // An unpaired high surrogate, including one in the last position, falls through to
      // single-char lower-casing.
      if (Character.isHighSurrogate(c) && index + 1 < len) {
        char c2 = chars[index + 1];
        if (Character.isLowSurrogate(c2)) {
          int codePoint = Character.toCodePoint(c, c2);
          int lowerCase = Character.toLowerCase(codePoint);
          if (codePoint != lowerCase) {
            Character.toChars(lowerCase, chars, index);
            replaced = true;
          }
          index += 2;
          continue;
        }
      }
      char lowerCase = Character.toLowerCase(c);
      if (c != lowerCase) {
        chars[index] = lowerCase;
        replaced = true;
      }
      index++;
    }
    if (replaced) {
      return new String(chars);
    }
    return pattern;
  }
}
