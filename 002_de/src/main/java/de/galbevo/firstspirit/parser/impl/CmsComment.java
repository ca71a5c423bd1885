package de.galbevo.firstspirit.parser.impl;

import de.galbevo.firstspirit.access.template.Evaluator;

import java.io.PrintWriter;

/**
 * Represents a comment in the template. Printing a comment
 * produces no output; only the source code keeps the comment text.
 *
 */
public class CmsComment
    extends AbstractPrintable
{
  private final String _text;

  /**
   * Create a new CmsComment.
   *
   * @param line the source line
   * @param col  the source column
   * @param text the comment text
   */
  public CmsComment( int line, int col, String text )
  {
    super( line, col );
    _text = text;
  }

  /**
   * Intentionally produces no output.
   */
  public void print( Evaluator evaluator )
  {
  }

  public void printSource( PrintWriter out )
  {
    out.print( _text );
  }
}
