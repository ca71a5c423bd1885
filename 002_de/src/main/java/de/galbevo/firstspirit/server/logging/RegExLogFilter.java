/*
 * Log filter that matches each entry's full text against a compiled regular expression, which is
 * case-insensitive unless other flags are given. The static factories turn a plain search string
 * into such a pattern: exactly looks for the literal text, oneOf for any space-separated word, and
 * allOf for every word. Each factory first escapes the text with escape.
 */
package de.galbevo.firstspirit.server.logging;

import de.galbevo.firstspirit.logging.LogInfo;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * A {@link LogFilter} that accepts all log elements whose full text
 * matches the given regular expression pattern.
 *
 */
public class RegExLogFilter implements LogFilter, Serializable
{

  final Pattern _pattern;

  private static final long serialVersionUID = 8816310168834718105L;


  public RegExLogFilter( final String expression, final int flags )
  {
    _pattern = Pattern.compile( expression, flags );
  }


  public RegExLogFilter( final String expression )
  {
    this( expression, Pattern.CASE_INSENSITIVE );
  }


  public boolean accept( final LogInfo element )
  {
    // matches() must cover the whole text, which is why every factory wraps its terms in .*
    // patterns.
    return _pattern.matcher( element.getFulltext() ).matches();
  }


  public static RegExLogFilter exactly( final String string )
  {
    // Example: "a.b" yields .*a\.b.*, so the dot matches only a literal dot.
    return new RegExLogFilter( ".*" + escape( string ) + ".*" );
  }


  public static RegExLogFilter oneOf( final String string, final boolean wordsOnly )
  {
    // Example: "foo bar" with wordsOnly gives .*(\bfoo\b|\bbar\b).*, and the \b anchors keep foo
    // from matching inside food.
    final String[] words = string.split( " " );
    final StringBuilder expression = new StringBuilder( ".*(" );
    boolean first = true;

    for ( final String word : words )
    {
      if ( first )
      {
        first = false;
      }
      else
      {
        expression.append( '|' );
      }

      if ( wordsOnly )
      {
        expression.append( "\\b" );
      }

      expression.append( escape( word.trim() ) );

      if ( wordsOnly )
      {
        expression.append( "\\b" );
      }

    }

    expression.append( ").*" );

    return new RegExLogFilter( expression.toString() );
  }


  public static RegExLogFilter allOf( final String string, final boolean wordsOnly )
  {
    final String[] words = string.split( " " );
    final StringBuilder expression = new StringBuilder();

    for ( final String word : words )
    {
      // Each word becomes its own lookahead from the start, so words may appear in any order: "foo
      // bar" gives (?=.*foo)(?=.*bar).*.
      expression.append( "(?=.*" );
      if ( wordsOnly )
      {
        expression.append( "\\b" );
      }
      expression.append( escape( word.trim() ) );
      if ( wordsOnly )
      {
        expression.append( "\\b" );
      }
      expression.append( ")" );
    }

    expression.append( ".*" );

    return new RegExLogFilter( expression.toString() );

  }


  /**
   * Escapes the regex metacharacters listed below. '}' and '-' are left as they are.
   */
  private static String escape( final String string )
  {
    final StringBuilder escaped = new StringBuilder();
    for ( int index = 0; index < string.length(); index++ )
    {
      final char character = string.charAt( index );
      switch ( character )
      {
        case '^':
        case '.':
        case '$':
        case '(':
        case ')':
        case '[':
        case ']':
        case '{':
        case '*':
        case '+':
        case '?':
        case '|':
        case '\\':
          // Prefixing a backslash makes the character literal, so "1+1" becomes 1\+1.
          escaped.append( '\\' ).append( character );
          break;

        default:
          escaped.append( character );
          break;
      }
    }
    return escaped.toString();
  }


  @Override
  public String toString()
  {
    // Returns only the pattern source; the flags are not included.
    return _pattern.pattern();
  }

}
