/*
 * Supplies the string methods that templates can call: each public static method takes the calling
 * Evaluator first and the string or CharSequence it acts on second. The Evaluator supplies the
 * locale used for collation, case changes, word and sentence breaks and date parsing, and plus
 * uses it to call toString. All substring and subString overloads share one private helper that
 * counts negative indices from the end. Word and sentence splitting go through
 * BreakIteratorIterator, which skips whitespace segments; chars yields SingleCharSequence objects
 * through CharSequenceIterator.
 */
package de.galbevo.firstspirit.parser.eval;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.TemplateDocument;
import de.galbevo.firstspirit.common.crypto.FsHtmlIdentifier;
import de.galbevo.firstspirit.common.text.PlainString;
import de.galbevo.firstspirit.parser.Printable;
import de.galbevo.firstspirit.parser.impl.Parser;
import de.galbevo.firstspirit.parser.impl.Range;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.text.BreakIterator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Template methods available on String instances.
 */
public final class StringEnhancer {

  // No public constructor for this utility class.
  private StringEnhancer() {
  }

  @ApiDoc(comment = "true if length is zero", since = "4.0.0")
  public static boolean isEmpty(Evaluator factory, String instance) {
    return instance.length() == 0;
  }

  public static String toString(Evaluator factory, String instance) {
    return instance;
  }

  @ApiDoc(comment = "", since = "4.0.0")
  public static int length(Evaluator factory, String instance) {
    return instance.length();
  }

  public static boolean equals(Evaluator factory, String instance, String o) {
    return instance.equals(o);
  }

  /**
   * Compares character by character through isCase, so a String can equal a SingleCharSequence or
   * another non-String CharSequence with the same chars; isCase ignores its evaluator, so null is
   * passed.
   */
  public static boolean equals(Evaluator factory, String instance, CharSequence o) {
    return isCase(null, instance, o);
  }

  public static boolean equals(Evaluator factory, CharSequence instance, CharSequence o) {
    return isCase(null, instance, o);
  }

  /**
   * Chosen when the argument is neither a String nor a CharSequence, so such a value is never
   * equal, whatever its text.
   */
  public static boolean equals(Evaluator factory, String instance, Object o) {
    return false;
  }

  public static Iterator<Character> iterator(Evaluator factory, final String s) {
    final int len = s.length();
    return new Iterator<Character>() {
      int index = 0;

      public void remove() {
        throw new UnsupportedOperationException();
      }

      public boolean hasNext() {
        return index < len;
      }

      public Character next() {
        if (index == len) {
          throw new NoSuchElementException();
        }

        // charAt reads the current index and the finally block then moves on, so the returned char
        // is the one at the old index.
        try {
          return s.charAt(index);
        } finally {
          index++;
        }
      }
    };
  }

  @ApiDoc(comment = "", since = "4.0.0")
  public static Iterator<String> words(Evaluator e, String s) {
    // The word BreakIterator follows the evaluator's locale; segments that start with whitespace
    // are skipped by BreakIteratorIterator, so spaces are not returned as words.
    BreakIterator iterator = BreakIterator.getWordInstance(e.getLocale());
    iterator.setText(s);
    return new BreakIteratorIterator(s, iterator);
  }

  @ApiDoc(comment = "", since = "4.0.0")
  public static Iterator<String> sentences(Evaluator factory, String s) {
    BreakIterator iterator = BreakIterator.getSentenceInstance(factory.getLocale());
    iterator.setText(s);
    return new BreakIteratorIterator(s, iterator);
  }

  /**
   * Iterates over the chars of the string, each returned as a SingleCharSequence of length 1.
   */
  @ApiDoc(comment = "", since = "4.2.14")
  public static Iterator<CharSequence> chars(Evaluator e, final String s) {
    return new CharSequenceIterator(s);
  }

  @ApiDoc(comment = "", since = "4.0")
  public static Date toDate(Evaluator factory, String instance, String pattern) throws ParseException {
    // A new SimpleDateFormat is built on each call with the evaluator's locale; text that does not
    // match the pattern raises ParseException to the caller.
    return new SimpleDateFormat(pattern, factory.getLocale()).parse(instance);
  }

  @ApiDoc(comment = "Transforms the string to a date, e.g. if it is in IETF format." +
          " This may fail! It's recommended to use <STRING>.toDate(\"<pattern>\")",
          since = "3.1")
  @Deprecated
  public static Date toDate(Evaluator factory, String instance) {
    // Date.parse throws IllegalArgumentException on text it cannot read.
    return new Date(Date.parse(instance));
  }

  @ApiDoc(comment = "Converts the text to a number. This may fail if the text does not contain a valid number.",
          since = "3.1")
  public static Number toNumber(Evaluator factory, String instance) {
    // a '.' after the first char means floating point, else integer
    if (instance.indexOf('.') > 0) {
      // Example: "3.14" gives BigDecimal 3.14 and "42" gives BigInteger 42; text that is not a
      // number throws NumberFormatException.
      return new BigDecimal(instance);
    } else {
      return new BigInteger(instance);
    }
  }

  @ApiDoc(comment = "", since = "3.1")
  public static String substring(Evaluator f, String instance, int begin) {
    // Passing the full length as end returns everything from begin onwards; begin may be negative,
    // as in the helper.
    return substring(instance, begin, instance.length());
  }
  @ApiDoc(comment = "", since = "3.1")
  public static String substring(Evaluator f, String instance, Number begin) {
    // intValue drops any fraction, so a begin of 2.7 acts as 2.
    return substring(instance, begin.intValue(), instance.length());
  }
  /**
   * Same as substring with a capital S, so both spellings work in templates.
   */
  public static String subString(Evaluator f, String instance, Number begin) {
    return substring(instance, begin.intValue(), instance.length());
  }
  @ApiDoc(comment = "", since = "3.1")
  public static String substring(Evaluator f, String instance, Number begin, Number end) {
    return substring(instance, begin.intValue(), end.intValue());
  }
  public static String subString(Evaluator f, String instance, Number begin, Number end) {
    return substring(instance, begin.intValue(), end.intValue());
  }
  @ApiDoc(comment = "", since = "3.1")
  public static String substring(Evaluator f, String instance, int begin, int end) {
    return substring(instance, begin, end);
  }
  @ApiDoc(comment = "", since = "3.1")
  public static String subString(Evaluator f, String instance, int begin, int end) {
    return substring(instance, begin, end);
  }

  public static int compareTo(Evaluator factory, CharSequence a, String b) {
    // Ordering follows the evaluator locale's collation rules rather than raw char codes; only the
    // sign of the result is meaningful.
    final java.text.Collator collator = java.text.Collator.getInstance(factory.getLocale());
    return collator.compare(a.toString(), b);
  }
  public static int compareTo(Evaluator factory, String a, CharSequence b) {
    final java.text.Collator collator = java.text.Collator.getInstance(factory.getLocale());
    return collator.compare(a, b.toString());
  }
  public static int compareTo(Evaluator factory, String a, String b) {
    final java.text.Collator collator = java.text.Collator.getInstance(factory.getLocale());
    if (collator == null) {
      return a.compareTo(b);
    }
    return collator.compare(a, b);
  }

  @ApiDoc(comment = "", since = "4.0")
  public static String set(Evaluator factory, String instance, Number index, CharSequence set) {
    // Replaces the single char at index with the whole sequence, e.g. "hello", 1, "EE" gives "h" +
    // "EE" + "llo" = "hEEllo"; the buffer is sized for exactly that result length.
    StringBuffer result = new StringBuffer(instance.length() + set.length() - 1);
    final int i = index.intValue();
    if (i > 0) {
      result.append(instance.substring(0, i));
    }
    result.append(set);
    // For the last index, substring(len) is empty; an index at or past the length throws
    // StringIndexOutOfBoundsException here.
    result.append(instance.substring(i+1));
    return result.toString();
  }

  @ApiDoc(comment = "", since = "4.0")
  public static String get(Evaluator factory, String instance, Range range) {
    // The range end is inclusive, hence end+1, and it is clamped to the length: "abcdef" with 2..3
    // gives "cd", with 4..10 gives "ef".
    final int len = instance.length();
    if (range.getStart() >= len) {
      return "";
    }
    return instance.substring(range.getStart(), Math.min(len, range.getEnd()+1));
  }

  @ApiDoc(comment = "", since = "4.0")
  public static String get(Evaluator factory, String instance, Number gett) {
    final int len = instance.length();
    // An index at or past the end gives "" instead of an error; a negative index still throws from
    // substring.
    final int i = gett.intValue();
    if (i >= len) {
      return "";
    }
    return instance.substring(i, i+1);
  }

  /**
   * Negative indices count from the end: for "abcdef" (len 6), begin -3 becomes 3 and the result
   * is "def"; begin -2, end -1 become 4 and 5 and give "e". A begin below -len stays negative, and
   * String.substring then throws.
   */
  private static String substring(String instance, int begin, int end) {
    final int len = instance.length();

    if (begin < 0) {
      begin = len + begin; // begin is NEGATIVE!
    }
    if (end < 0) {
      end = len + end; // end is NEGATIVE!
    }
    // An end past the length is clamped, so substring(1, 99) on "abc" gives "bc".
    if (end > len) {
      end = len;
    }
    if (end < begin) {
      return "";
    }
    if (begin > len) {
      return "";
    }

    return instance.substring(begin, end);
  }

  @ApiDoc(comment = "", since = "3.1")
  public static char charAt(Evaluator factory, String instance, Number index) {
    // Out-of-range indices throw StringIndexOutOfBoundsException; negative indices are not
    // converted here.
    return instance.charAt(index.intValue());
  }

  @ApiDoc(comment = "", since = "4.0")
  public static String plus(Evaluator factory, String instance, Printable p2) throws Exception {
    // A null operand is appended as the text "null".
    if (p2 == null) {
      return instance + String.valueOf(p2);
    } else {
      // Asks the evaluator to call the template method toString with no arguments and appends its
      // result; any exception from that call propagates.
      return instance + factory.invokeMethod(p2, "toString", Collections.emptyList());
    }
  }

  @ApiDoc(comment = "", since = "4.0")
  public static String[] split(Evaluator f, String instance, String regex) {
    // Follows String.split: the argument is a regular expression and trailing empty strings are
    // dropped.
    return instance.split(regex);
  }

  @ApiDoc(comment = "", since = "4.0")
  public static String[] split(Evaluator f, String instance, String regex, Number limit) {
    // A limit of zero or below follows String.split rules; a positive limit caps the array length
    // and leaves the rest in the last element.
    return instance.split(regex, limit.intValue());
  }

  @ApiDoc(comment = "", since = "3.1")
  public static String trim(Evaluator f, String instance) {
    return instance.trim();
  }

  @ApiDoc(comment = "", since = "3.1")
  public static boolean contains(Evaluator f, String instance, String searchFor) {
    return instance.contains(searchFor);
  }

  @ApiDoc(comment = "", since = "4.0")
  public static boolean matches(Evaluator f, String instance, String regex) {
    return instance.matches(regex);
  }

  @ApiDoc(comment = "Transforms the string into an application/x-www-form-urlencoded format" +
                    " using the UTF-8 encoding scheme", since = "4.0.0")
  public static String urlEncode(Evaluator factory, String instance) throws UnsupportedEncodingException {
    // Spaces become '+' and other reserved characters become %XX escapes of their UTF-8 bytes.
    return URLEncoder.encode(instance, "UTF-8");
  }

  @ApiDoc(comment = "Transforms the string into an application/x-www-form-urlencoded format" +
                    " using the specified encoding scheme (e.g. \"ISO-8859-1\")", since = "4.0.0")
  public static String urlEncode(Evaluator factory, String instance, String charset) throws UnsupportedEncodingException {
    // A charset name the JVM does not know raises UnsupportedEncodingException.
    return URLEncoder.encode(instance, charset);
  }

  @ApiDoc(comment = "", since = "4.0")
  public static TemplateDocument parse(Evaluator factory, CharSequence sequence) {
    return Parser.parseTemplate(sequence.toString());
  }

  @ApiDoc(comment = "", since = "4.0")
  public static Expression parseExpression(Evaluator factory, CharSequence sequence) {
    return Parser.parseExpression(sequence.toString());
  }

  @ApiDoc(comment = "returns the locale dependent lower case text", since = "3.1")
  public static String lowerCase(Evaluator factory, String instance) {
    // Locale matters for letters such as the Turkish dotted and dotless i.
    return instance.toLowerCase(factory.getLocale());
  }

  @ApiDoc(comment = "returns the locale dependent upper case text", since = "3.1")
  public static String upperCase(Evaluator factory, String instance) {
    return instance.toUpperCase(factory.getLocale());
  }

  @ApiDoc(comment = "quote as JavaScript source (' -> \\', \" -> \\\", CR -> \\n)", since = "4.0.54")
  public static String quoteJS(Evaluator factory, String instance) {
    // The builder is created only at the first char that needs escaping, so text with nothing to
    // escape returns the same instance without copying.
    StringBuilder result = null; // only set if needed
    final int len = instance.length();
    for (int i = 0; i < len; i++) {
      final char c = instance.charAt(i);
      final String newChar = convertJsChar(c);
      if (newChar != null) {
        if (result == null) { // now result is the replaced string
          result = new StringBuilder((int)(len*1.1));
          // Copies the chars before i unchanged, e.g. for "it's" at i = 2 the builder gets "it",
          // then \' and then "s".
          result.append(instance.substring(0, i));
        }
        result.append(newChar);
      } else { // takeover this char ONLY if we had invalid chars before
        if (result != null) {
          result.append(c);
        }
      }
    }
    return result != null ? result.toString() : instance;
  }

  // returns the JavaScript replacement for the char, or null if it needs none
  private static String convertJsChar(char c) {
    // Backslash is doubled, newline becomes backslash-n, a carriage return is removed and both
    // quote kinds get a backslash; null means the char stays as it is.
    switch(c) {
      case '\\': return "\\\\";
      case '\n': return "\\n";
      case '\r': return "";
      case '"': return "\\\"";
      case '\'': return "\\'";
      default: return null;
    }
  }

  /**
   * Pre-fetches the next non-whitespace segment, so _startIndex and _endIndex always hold the
   * segment next() will return; _endIndex == -1 (BreakIterator.DONE) marks the end.
   */
  private static final class BreakIteratorIterator implements Iterator<String> {
    private final String _text;
    private final BreakIterator _it;
    private int _startIndex;
    private int _endIndex;

    public BreakIteratorIterator(final String text, final BreakIterator breakIterator) {
      _text = text;
      _it = breakIterator;
      // _endIndex still starts at zero, so the first advance begins scanning at offset 0.
      _startIndex = _it.first();
      advance();
    }

    private void advance() {
      int start = _endIndex;
      int end = _it.next();

      // Segments whose first char is whitespace are skipped. For "Hi there" with boundaries 0, 2,
      // 3, 8: "Hi" is 0-2, the space 2-3 is skipped, "there" is 3-8, then next() returns -1.
      // Checking end first keeps charAt from reading at the text length, and empty text ends at
      // once.
      while (end != -1 && Character.isWhitespace(_text.charAt(start))) {
        start = end;
        end = _it.next();
      }

      _startIndex = start;
      _endIndex = end;
    }

    public boolean hasNext() {
      return _endIndex != -1;
    }

    public String next() {
      if (hasNext()) {
        // trim removes the trailing spaces that sentence segments carry; advance runs after the
        // substring, so the current bounds are read first.
        final String result = _text.substring(_startIndex, _endIndex).trim();
        advance();
        return result;
      } else {
        throw new NoSuchElementException();
      }
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  public static boolean isCase(Evaluator f, String a, String b) {
    return a.equals(b);
  }

  /**
   * Lengths are compared first, so sequences of different length are unequal without a char scan;
   * the evaluator is not used.
   */
  public static boolean isCase(Evaluator f, CharSequence a, CharSequence b) {
    final int aLen = a.length();
    if (aLen != b.length()) return false;

    for (int i = 0; i < aLen; i++) {
      if (a.charAt(i) != b.charAt(i)) return false;
    }

    return true;
  }

  /**
   * An Iterator over a char sequence that returns dedicated CharSequences of length 1.
   */
  public static final class CharSequenceIterator implements Iterator<CharSequence> {

    private final CharSequence _cs;
    private int _pos;

    public CharSequenceIterator(CharSequence cs) {
      _cs = cs;
    }

    public boolean hasNext() {
      // The length is read on each call, so the iterator follows the sequence's current length.
      return _pos < _cs.length();
    }

    public CharSequence next() {
      try {
        // Past the end, charAt throws and this becomes NoSuchElementException; _pos only advances
        // after a successful read.
        SingleCharSequence result = new SingleCharSequence(_cs.charAt(_pos));
        ++_pos;
        return result;
      } catch (IndexOutOfBoundsException e) {
        throw new NoSuchElementException();
      }
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * A dedicated CharSequence of length 1.
   */
  public static final class SingleCharSequence implements CharSequence, Comparable<CharSequence> {
    private final char _c;

    public SingleCharSequence(char c) {
      _c = c;
    }

    public int length() {
      return 1;
    }

    public char charAt(int index) {
      if (index != 0) {
        throw new IndexOutOfBoundsException(Integer.toString(index));
      }
      return _c;
    }

    /**
     * Only (0,0), which gives "", and (0,1), which gives this instance, are valid; any other
     * bounds throw.
     */
    public CharSequence subSequence(int start, int end) {
      if (start != 0) {
        throw new IndexOutOfBoundsException("invalid start value " + start);
      }

      if (end == 0) {
        return "";
      }

      if (end != 1) {
        throw new IndexOutOfBoundsException("invalid end value " + end);
      }

      return this;
    }

    @Override
    public String toString() {
      return new String(new char[] { _c });
    }

    @Override
    public int hashCode() {
      // The hash is the char code, matching equals, which accepts any length-1 CharSequence
      // holding the same char.
      return _c;
    }

    @Override
    public boolean equals(Object o) {
      return o == this ||
             o instanceof CharSequence && sameContent((CharSequence) o);
    }

    private boolean sameContent(CharSequence cs) {
      return cs.length() == 1 && cs.charAt(0) == _c;
    }

    /**
     * An empty sequence sorts first, and with the same first char a longer sequence sorts after:
     * 'a' against "ab" gives -1, and 'b' against "a" gives 1.
     */
    public int compareTo(CharSequence o) {
      if (o.length() == 0) {
        return 1;
      }

      char c = o.charAt(0);
      if (_c == c) {
        return o.length() == 1 ? 0 : -1;
      }

      return _c < c ? -1 : 1;
    }
  }

  @ApiDoc(comment = "Test if a string contains all upper case letters.", since = "4.2.14")
  public static boolean isUpper(Evaluator f, String s) {
    // Every char must be uppercase, so digits or spaces give false ("AB1" is false); an empty
    // string gives true.
    final int len = s.length();
    for (int i = 0; i < len; i++) {
      final char c = s.charAt(i);
      if (!Character.isUpperCase(c)) return false;
    }
    return true;
  }

  @ApiDoc(comment = "Test if a string contains all lower case letters.", since = "4.2.14")
  public static boolean isLower(Evaluator f, String s) {
    // Same rule as isUpper: "ab c" is false because of the space, and "" is true.
    final int len = s.length();
    for (int i = 0; i < len; i++) {
      final char c = s.charAt(i);
      if (!Character.isLowerCase(c)) return false;
    }
    return true;
  }

  @ApiDoc(comment = "Returns an encoded representation of a string that follows the rules for HTML id-attributes.",
          since = "4.2.14")
  public static String encode(Evaluator f, String s) {
    return FsHtmlIdentifier.encode(s);
  }

  @ApiDoc(comment = "Creates a PlainString instance for the given string.",
      since = "4.2.436")
  public static PlainString plain(Evaluator f, String s) {
    return new PlainString(s);
  }

  @ApiDoc(
      comment = "Returns the file extension, e.g. 'txt' for 'info.txt'. " +
          "The empty string is returned if the text contains no dot.",
      since = "4.2.34")
  public static String getExtension(Evaluator f, String s) {
    // The last dot counts: "archive.tar.gz" gives "gz", "name." gives "" and ".bashrc" gives
    // "bashrc".
    int i = s.lastIndexOf('.');
    if (i == -1) {
      return "";
    }

    return s.substring(i+1);
  }

  @ApiDoc(
      comment = "Replaces XML-specific characters with their respective entities.",
      since = "5.1.14"
  )
  public static String xmlEscape(final Evaluator f, final CharSequence s) {
    // The 8 extra chars of capacity leave room for some entity expansion before the builder must
    // grow.
    final StringBuilder out = new StringBuilder(s.length() + 8);
    try {
      // The catch is needed because writeXmlText declares IOException; here the output goes to an
      // in-memory StringBuilder.
      XmlUtilities.writeXmlText(s, out);
    } catch (IOException e) {
      // cannot occur
    }

    return out.toString();
  }

}
