package de.galbevo.firstspirit.access.search;

import de.galbevo.common.util.Objects;
import de.galbevo.common.util.Pair;

import java.io.Serializable;

/**
 * The PatternClause class forms a substring within a {@link Request} object. The
 * substring can be either an exact expression or a wildcarded expression
 * with multiple modes.
 * The modes can be set via the {@link Modifier} {@link Enum}.
 *
 */
public class PatternClause
    implements Serializable
{


  private final String _pattern;
  private final Modifier _modifier;
  private final String _variable;

  /**
   * The mode of the {@link PatternClause} expression, which is searched for in
   * the project elements.
   */
  public enum Modifier {

    /**
     * Mode to find exact expressions.
     *
     * It matches whole words only.
     */
    EXACT,

    /**
     * Mode to find expressions with wildcards at the beginning and the end.
     */
    INFIX,

    /**
     * Mode to find expressions with wildcard at the end.
     */
    PREFIX,

    /**
     * Mode to find expressions with wildcard at the beginning.
     */
    POSTFIX,

    /**
     * Mode to find expressions as regular expression.
     */
    REGEXP,

    /**
     * Mode to find expressions as a phrase.
     *
     * The substring can span multiple words.
     */
    PHRASE

  }

public static class Builder {

    String variable;
    String pattern;
    Modifier modifier;

    public Builder variable(String name) {
      this.variable = name;
      return this;
    }

    public Builder pattern(String pattern) {
      this.pattern = pattern;
      return this;
    }

    public Builder expression(String expression) {
      // A null expression throws a NullPointerException inside parseExpression.
      final Pair<String, Modifier> parsed = parseExpression(expression);
      this.pattern = parsed.getKey();
      // A modifier set earlier is kept. Calling modifier(...) before expression(...) wins, while
      // calling it afterwards overrides the parsed one.
      if (modifier == null)
      {
        this.modifier = parsed.getValue();
      }
      return this;
    }

    public Builder modifier(Modifier modifier) {
      this.modifier = modifier;
      return this;
    }

    /**
     * A pattern and a modifier are required; the variable may stay null.
     */
    public PatternClause build() {
      if (pattern == null)
      {
        throw new IllegalStateException("Must have a pattern to search for.");
      }
      if (modifier == null)
      {
        throw new IllegalStateException("Must determine the modifier for the pattern.");
      }
      return new PatternClause(this);
    }

  protected static Pair<String,Modifier> parseExpression(String expression) {
    Pair<String, Modifier> parsed = Pair.create(expression, Modifier.EXACT);
    // Expressions of two characters or fewer are never parsed. For example, "a*" stays EXACT with
    // the pattern "a*" unchanged.
    if(expression.length() > 2){
      final boolean startsWithJoker = expression.charAt(0) == '*';
      final boolean endsWithJoker = expression.charAt(expression.length() - 1) == '*';
      // Searching from index 1 ignores a joker in the first position. A hit counts as inner only
      // if it is before the last character.
      final int posJoker1 = expression.indexOf('?', 1);
      final int posJoker2 = expression.indexOf('*', 1);
      final boolean containsJoker = (posJoker1 > 0 && posJoker1 < expression.length() - 1) ||
                                    (posJoker2 > 0 && posJoker2 < expression.length() - 1);

      // A trailing '*' plus any inner joker also gives INFIX. For example, "f?o*" yields INFIX
      // with pattern "f?o".
      if (startsWithJoker && endsWithJoker || (endsWithJoker && containsJoker)) {  // INFIX
        parsed.setValue(Modifier.INFIX);
      } else if (startsWithJoker) {
        parsed.setValue(Modifier.POSTFIX); // POSTFIX
      } else if (endsWithJoker) {
        parsed.setValue(Modifier.PREFIX);
      } else if (expression.indexOf(' ') >= 0) {
        parsed.setValue(Modifier.PHRASE);
      } else {
        parsed.setValue(Modifier.EXACT);
      }
      final int begin = startsWithJoker ? 1 : 0;
      final int end = endsWithJoker ? expression.length() - 1 : expression.length();
      // Only one leading and one trailing '*' are removed. For example, "**ab*" becomes "*ab", and
      // inner jokers stay in the pattern.
      parsed.setKey(expression.substring(begin,end));
    }
    return parsed;
  }

  }

  /**
   * Creates a new instance from the values of the builder.
   *
   * @param builder the builder holding variable, pattern and modifier
   */

   PatternClause( Builder builder )
  {
    this._variable = builder.variable;
    this._pattern = builder.pattern;
    this._modifier = builder.modifier;
  }

  /**
   * Creates a new instance of this class.
   * The {@link Modifier} is derived from the given expression.
   *
   *
   * @param variable        Name of the variable this clause is restricted to (optional).
   * @param expression the expression, which might contain wildcards (* or ?)
   */
  public PatternClause(
          final String variable,
          final String expression
  ) {
    this(new Builder().variable(variable).expression(expression));
  }

  /**
   * Creates a new instance of this class.
   * Thereby the specific {@link Modifier} has to be set via one of the enum
   * types.
   *
   *
   * @param pattern The pattern string.
   * @param modifier The type of search. Same as the result of {@link #getModifier()}
   */
  public PatternClause( final String pattern, final Modifier modifier )
  {
    this(new Builder().pattern(pattern).modifier(modifier));
  }

  /**
   * Creates a new instance of this class with the given expression and creates
   * automatically a specific {@link Modifier} basing of the given expression.
   *
   *
   * @param expression the expression, which might contain wildcards (* or ?)
   */
  public PatternClause( final String expression )
  {
    this(new Builder().expression(expression));
  }

  /**
   * Returns the variable, this clause is restricted to.
   * If no variable is bound to this clause, this method returns
   * null.
   *
   * @return The variable, this clause is restricted to.
   */
  public String getVariable() {
    return _variable;
  }

  /**
   * Returns the pattern of this clause.
   *
   *
   * @return the pattern the class was initialized with.
   */
  public String getPattern()
  {
    return this._pattern;
  }

  /**
   * Returns the modifier of this clause.
   *
   *
   * @return the modifier of this clause.
   */
  public Modifier getModifier()
  {
    return this._modifier;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals( final Object obj )
  {
    if ( obj instanceof PatternClause )
    {
      final PatternClause other = (PatternClause) obj;
      // The modifier is not compared, and patterns are compared ignoring case. Clauses "Cat"/EXACT
      // and "cat"/PREFIX with the same variable are equal.
      return Objects.equal(getVariable(), other.getVariable()) && getPattern().equalsIgnoreCase( other.getPattern() );
    }
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode()
  {
    // Only the pattern is hashed, folded to match equalsIgnoreCase, so equal clauses always share
    // a hash. The variable is not needed here.
    return foldedHash(this.getPattern());
  }

  private static int foldedHash( final String s )
  {
    int h = 0;
    for ( int i = 0; i < s.length(); )
    {
      final int cp = s.codePointAt( i );
      // Upper- then lower-casing mirrors the per-character test in equalsIgnoreCase. For example,
      // "Ab" and "ab" both give 31*97+98 = 3105.
      h = 31 * h + Character.toLowerCase( Character.toUpperCase( cp ) );
      // The loop steps by code point, so a surrogate pair is folded as one character.
      i += Character.charCount( cp );
    }
    return h;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[var=" + getVariable() + ",pattern=" + getPattern() + ']';
  }


}
