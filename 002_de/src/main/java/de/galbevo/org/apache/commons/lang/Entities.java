package de.galbevo.org.apache.commons.lang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Named character entities. The tables of commons-lang (whose own Entities class is not public) are
 * read through its public escaping of each character.
 */
class Entities {

  /** quot, amp, lt, gt. */
  static final String[][] BASIC_ARRAY = table(0, 0x7f);
  /** apos (XML only). */
  static final String[][] APOS_ARRAY = {{"apos", "39"}};
  /** Latin-1 entities (nbsp ... yuml). */
  static final String[][] ISO8859_1_ARRAY = table(0xa0, 0xff);
  /** Further HTML 4.0 entities (Greek letters, symbols, ...). */
  static final String[][] HTML40_ARRAY = table(0x100, 0x27ff);

  private final Map<String, Integer> _values = new HashMap<String, Integer>();


  /**
   * Both ends are inclusive; each char in the range is escaped on its own.
   */
  private static String[][] table(final int from, final int to) {
    final List<String[]> entries = new ArrayList<String[]>();
    for (int c = from; c <= to; c++) {
      final String escaped = StringEscapeUtils.escapeHtml(String.valueOf((char) c));
      // Only named results of the form "&name;" count, while numeric "&#..;" results and chars
      // that are not escaped are skipped. For example '<' gives "&lt;" and the entry {"lt", "60"}.
      if (escaped.length() > 2 && escaped.charAt(0) == '&' && escaped.charAt(1) != '#') {
        entries.add(new String[]{escaped.substring(1, escaped.length() - 1), Integer.toString(c)});
      }
    }
    // Entries come out in ascending char order.
    return entries.toArray(new String[0][]);
  }


  public void addEntities(final String[][] entityArray) {
    for (final String[] entity : entityArray) {
      // A later entry with the same name replaces an earlier one.
      _values.put(entity[0], Integer.valueOf(entity[1]));
    }
  }

  /** Replaces the known named and numeric entities in the text; unknown ones stay. */
  public String unescape(final String str) {
    final StringBuilder result = new StringBuilder(str.length());
    int i = 0;
    while (i < str.length()) {
      final char c = str.charAt(i);
      // An '&' with no ';' after it gives -1 and is copied as plain text.
      final int semi = c == '&' ? str.indexOf(';', i + 1) : -1;
      // At least one char must lie between '&' and ';', so "&;" stays as it is.
      if (semi > i + 1) {
        final String name = str.substring(i + 1, semi);
        Integer value = null;
        if (name.charAt(0) == '#') {
          try {
            // "#x41", "#X41" and "#65" all give 65 ('A').
            value = name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X')
                ? Integer.valueOf(Integer.parseInt(name.substring(2), 16)) : Integer.valueOf(name.substring(1));
          } catch (NumberFormatException ignored) {
            // not a number: left as it is
          }
        } else {
          value = _values.get(name);
        }
        if (value != null) {
          // Values above 0xFFFF are appended as surrogate pairs.
          result.appendCodePoint(value.intValue());
          i = semi + 1;
          continue;
        }
      }
      // Reached for plain chars and for entities that are unknown or not numbers.
      result.append(c);
      i++;
    }
    return result.toString();
  }
}
