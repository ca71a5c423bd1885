package de.galbevo.firstspirit.query;

import de.galbevo.common.StringUtil;
import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.query.fsql.FsqlClause;
import de.galbevo.firstspirit.query.fsql.FsqlIdentifier;
import de.galbevo.firstspirit.query.fsql.FsqlJoinedStatement;
import de.galbevo.firstspirit.query.fsql.FsqlParentheticStatement;
import de.galbevo.firstspirit.query.fsql.FsqlParserException;
import de.galbevo.firstspirit.query.fsql.FsqlParserImpl;
import de.galbevo.firstspirit.query.fsql.FsqlStatement;
import de.galbevo.firstspirit.query.fsql.FsqlWord;
import de.galbevo.firstspirit.query.fsql.FsqlWords;
import de.galbevo.firstspirit.query.fsql.StatementVisitor;

import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This utility facilitates matching strings against an {@link FsqlStatement} instance.
 */
public class QueryMatcher {

  private static final FsqlIdentifier DATA = new FsqlIdentifier("value", "data");
  private static final FsqlIdentifier META = new FsqlIdentifier("value", "meta");

  private boolean _hasPattern;
  private final FsqlStatement _query;
  private int _flags;
  private Pattern _pattern;
  private Filter<FsqlIdentifier> _filter;
  private Collection<String> _stopwords;

  /**
   * Creates a new QueryMatcher instance based on a given {@code queryString}.
   *
   * @param queryString the query string to be parsed and used for pattern compilation
   * @return the QueryMatcher instance
   * @throws FsqlParserException is thrown if {@code queryString} cannot be parsed
   */
  public static QueryMatcher from(final String queryString) throws FsqlParserException {
    final FsqlStatement query = parse(queryString);
    return new QueryMatcher(query);
  }

  /**
   * Creates a new QueryMatcher instance based on a given {@code query}.
   *
   * @param query the query object to be used for pattern compilation
   * @return the QueryMatcher instance
   */
  public static QueryMatcher from(final FsqlStatement query) {
    return new QueryMatcher(query);
  }

  private QueryMatcher(final FsqlStatement query) {
    this._query = query;
    this._filter = Filter.Util.acceptAll();
    // A null query never yields a pattern; getPattern then returns null without compiling
    // anything.
    this._hasPattern = query != null;
    this._flags = Pattern.UNICODE_CHARACTER_CLASS | Pattern.CASE_INSENSITIVE;
    this._stopwords = Collections.emptySet();
  }

  /**
   * Limits the compilation of {@link Pattern} instances to data clauses (value:data:*)
   * instead of including all kinds of clauses.
   *
   * @return this QueryMatcher.
   */
  public QueryMatcher restrictToData() {
    _filter = DATA_FILTER;
    return this;
  }

  /**
   * Instructs the QueryMatcher to match case sensitive.
   *
   * @return this QueryMatcher.
   */
  public QueryMatcher respectCase() {
    // Replaces the flags, dropping CASE_INSENSITIVE while keeping Unicode character classes.
    _flags = Pattern.UNICODE_CHARACTER_CLASS;
    return this;
  }

  /**
   * Sets the stop word list to be used when compiling a pattern for this query.
   *
   * @param stopWords the stop words.
   * @return the QueryMatcher instance.
   */
  public QueryMatcher stopwords(final Collection<String> stopWords) {
    this._stopwords = Objects.requireNonNull(stopWords);
    return this;
  }

  /**
   * Collects all matching subsequences of a given input sequence.<br>
   *
   * @param matches    the set to add matches to.
   * @param expression the pattern to match against.
   * @param input      the text to match against.
   * @return the set of all subsequences which matched the pattern.
   */
  public static Set<String> collectMatches(final Set<String> matches, final Pattern expression, final String input) {
    if (expression == null || input == null || input.isEmpty()) {
      return matches;
    }
    final Matcher matcher = expression.matcher(input);
    while (matcher.find()) {
      matches.add(matcher.group());
    }
    return matches;
  }

  /**
   * Returns the pattern(s) matching the given {@link FsqlStatement}.<br>
   * Note that this could result in an expensive full text match.
   *
   * @return the pattern(s) matching the fql statement.
   */
  public Pattern getPattern() {
    if (_pattern == null && _hasPattern) {
      _pattern = compilePattern(_query);
      // If compilation produces no pattern, the flag is cleared so that later calls do not run the
      // visitor again.
      _hasPattern = _pattern != null;
    }
    return _pattern;
  }

  private Pattern compilePattern(final FsqlStatement statement) {
    if (statement == null) {
      return null;
    }
    final PatternCollector collector = new PatternCollector(_filter);
    statement.accept(collector);
    return collector.getPattern();
  }

  public static Filter<FsqlIdentifier> DATA_FILTER = new ValueDataFilter();

  private static FsqlStatement parse(final String statement) throws FsqlParserException {
    final FsqlParserImpl parser = new FsqlParserImpl.Builder().allowAnyNamespace(true).build();
    return parser.parse(statement);
  }

  private class PatternCollector implements StatementVisitor {

    private final Filter<FsqlIdentifier> _filter;
    private final Set<String> _patterns;

    PatternCollector(final Filter<FsqlIdentifier> filter) {
      this._filter = filter;
      // A TreeSet removes duplicate word patterns and keeps a fixed order inside the alternation.
      this._patterns = new TreeSet<String>();
    }

    /**
     * Returns the pattern matching the appended statement(s).
     *
     * @return the pattern matching the appended statement(s).
     */
    public Pattern getPattern() {
      if (_patterns.isEmpty()) {
        return null;
      }
      // Builds one group of alternatives, for example "(a|b)" for the two patterns a and b.
      final String pattern = '(' + StringUtil.toString("|", _patterns) + ')';
      // Uses the flags that are current when the pattern is compiled, so respectCase must be
      // called before the first getPattern.
      return Pattern.compile(pattern, _flags);
    }

    @Override
    public void visit(final FsqlClause clause) {
      if (_filter.accept(clause.getIdentifier())) {
        appendPattern(clause.getWord());
      }
    }

    @Override
    public void visit(final FsqlJoinedStatement statement) {
      statement.getLeftStatement().accept(this);
      statement.getRightStatement().accept(this);
    }

    @Override
    public void visit(final FsqlParentheticStatement statement) {
      statement.getStatement().accept(this);
    }

    @Override
    public void visit(final FsqlWords words) {
      // Free words carry no identifier, so they are included whenever the filter accepts either
      // the data or the meta value identifier.
      if (_filter.accept(QueryMatcher.DATA) || _filter.accept(QueryMatcher.META)) {
        for (final FsqlWord word : words.getWords()) {
          appendPattern(word);
        }
      }
    }

    private void appendPattern(final FsqlWord fsqlWord) {
      final String expression = fsqlWord.getWord();
      if (fsqlWord.isQuoted()) {
        final StringBuilder pattern = new StringBuilder();
        // Word-boundary anchors are added only where the phrase starts or ends with a word
        // character; an anchor next to a non-word character could never match.
        final boolean startWithNonWordCharacter = expression.matches("\\B.*");
        if (!startWithNonWordCharacter) {
          pattern.append("(\\A|\\b)");
        }
        pattern.append(Pattern.quote(expression));
        final boolean endsWithNonWordCharacter = expression.matches(".*\\B");
        if (!endsWithNonWordCharacter) {
          pattern.append("(\\b|\\Z|\\z)");
        }
        _patterns.add(pattern.toString());
      } else if (_stopwords.isEmpty() || !_stopwords.contains(expression.toLowerCase(Locale.ENGLISH))) {
        // Every non-alphanumeric character becomes a single-character wildcard. For example
        // "e-mail" becomes "e.mail", and the surrounding \p{Alnum}* lets it match inside longer
        // words.
        final String cleaned = expression.replaceAll("[^\\p{Alnum}]", ".");
        _patterns.add("\\p{Alnum}*" + cleaned + "\\p{Alnum}*");
      }
    }

  }

  private static class ValueDataFilter implements Filter<FsqlIdentifier> {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean accept(final FsqlIdentifier element) {
      // A null identifier, a null namespace or a null name counts as a match. Only the namespace
      // "data" and the name "value" (case-insensitive) are accepted.
      if (element == null) {
        return true;
      }
      final String namespace = element.getNamespace();
      if (namespace != null && !"data".equals(namespace)) {
        return false;
      }
      final String name = element.getName();
      return name == null || "value".equalsIgnoreCase(name);
    }
  }
}
