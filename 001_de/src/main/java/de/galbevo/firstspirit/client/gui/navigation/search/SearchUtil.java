/*
 * Builds case-insensitive regular expressions for highlighting search hits. One builder parses a
 * raw query with QueryMatcher and a small stopword set. The other joins a collection of terms into
 * one alternation. The nested enum maps '#'-suffixed identifiers to a view identity and a message
 * key. Both builders return an empty string rather than null when there is nothing to highlight.
 */
package de.galbevo.firstspirit.client.gui.navigation.search;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.query.QueryMatcher;
import de.galbevo.firstspirit.query.fsql.FsqlParserException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Utility class for search
 */
public class SearchUtil {

  public enum TemplateHitType {
    GOM("#gom", UIViewAgent.Identity.FORM, "de.galbevo.firstspirit.client.template.globalTab_GUI"),
    RULES("#rules", UIViewAgent.Identity.RULES, "de.galbevo.firstspirit.client.template.globalTab_Rules"),
    SNIPPET("#snippet", UIViewAgent.Identity.SNIPPETS, "de.galbevo.firstspirit.client.template.globalTab_Snippet");

    private final String _identifier;
    private final UIViewAgent.Identity _identity;
    private final String _i18n;

    TemplateHitType(String identifier, UIViewAgent.Identity identity, String i18n) {
      _identifier = identifier;
      _identity = identity;
      _i18n = i18n;
    }

    public String getIdentifier() {
      return _identifier;
    }

    public UIViewAgent.Identity getIdentity() {
      return _identity;
    }

    public String getI18n() {
      return _i18n;
    }

    /**
     * Takes the text after the first '#', upper-cased with the English locale, as the constant
     * name, so "#rules" and "x#rules" both give RULES. Text without '#' gives null. An unknown
     * name makes valueOf throw IllegalArgumentException.
     */
    public static TemplateHitType getByIdentifier(final String identifier) {
      final int i = identifier.indexOf('#');
      if (i > -1) {
        final String substring = identifier.substring(i + 1);
        return TemplateHitType.valueOf(substring.toUpperCase(Locale.ENGLISH));
      }
      return null;
    }
  }

  private SearchUtil() {
    throw new IllegalAccessError();
  }

  /**
   * Words dropped from the query before its pattern is built; the static block below fills it
   * once.
   */
  private static final Set<String> STOPWORDS = new HashSet<String>();

  static {
    STOPWORDS.add("and");
    STOPWORDS.add("or");
    STOPWORDS.add("the");
  }

  /**
   * Takes a string and returns a regEx so that it can be highlighted.
   *
   * @param words Query with words to be highlighted.
   * @return Regular expression that can be used for highlighting.
   */
  public static String toRegExp(final String words) {
    try {
      final Pattern pattern = QueryMatcher.from(words).restrictToData().stopwords(STOPWORDS).getPattern();
      if (pattern == null) {
        return "";
      }
      // (?i)(?u) makes the match case-insensitive with Unicode-aware case folding.
      return "(?i)(?u)" + pattern.pattern();
    } catch (FsqlParserException e) {
      // A query that fails to parse is logged at debug level only and yields no highlighting.
      Logging.logDebug(e.toString(), e, SearchUtil.class);
      return "";
    }
  }

  /**
   * Creates a RegEx with the given terms for highlighting.
   *
   * @param terms the terms
   * @return regEx
   */
  public static String toRegExp(Collection<String> terms) {
    final Set<String> set = new HashSet<String>(terms.size());
    for (String term : terms) {
      // Terms of two or more characters are always kept, while a one-character term is kept only
      // if its char code is at least 4095. With ["\"foo\"", "b*r", "x"] the result is
      // (?i)((\bfoo\b)|(b\p{Alpha}*r)) and "x" is dropped. The order of alternatives follows the
      // HashSet, and duplicate terms collapse into one.
      if (term.length() > 1 || term.length() == 1 && isHighlightableChar(term.charAt(0))) {
        if (term.charAt(0) == '"' && term.length() > 1 && term.charAt(term.length() - 1) == '"') {
          // matches phrase (exclude quotation marks)
          term = term.substring(1, term.length() - 1);
          if (term.indexOf(' ') == -1) {
            // single word
            term = "\\b" + term + "\\b";
          }
        } else {
          // Hack to support wilcard characters.
          term = term.replaceAll("\\*", "\\\\p{Alpha}*");
          term = term.replaceAll("\\?", "\\\\p{Alpha}");
        }
        final String regExp = "(" + term + ")";
        set.add(regExp);
      }
    }
    // An empty or fully filtered collection gives an empty string, not an empty group that would
    // match at every position.
    if (set.size() == 0) {
      return "";
    }
    final String disjunction = StringUtil.toString("|", set);
    return "(?i)(" + disjunction + ')';
  }

  private static boolean isHighlightableChar(final char c) {
    return c >= 4095;
  }

}
