package de.galbevo.firstspirit.parser.impl;

import de.galbevo.firstspirit.access.template.Expression;

import java.io.PrintWriter;

/**
 * Tag CmsElsif implementation
 *
 */
public class CmsElsif
    extends CmsIfImpl
{
  /**
   * Create a new CmsElsif.
   *
   * @param line the source line
   * @param col  the source column
   * @param condition the condition expression
   */
  public CmsElsif( int line, int col, Expression condition )
  {
    super( line, col, condition );
  }

  @Override
  public String getInfo()
  {
    // The condition appears in the text through its toString.
    return "$CMS_ElSIF( " + _condition + " )$";
  }

  public void printSource( PrintWriter out )
  {
    out.print( Token.TOKEN_CMS_ELSIF.getText() );
    _condition.printSource( out );
    out.print( Token.TOKEN_CLOSE.getText() );
    _then.printSource( out );
    if( _else != null )
    {
      // A following elsif prints its own keyword, so ELSE is written only before a plain else
      // branch.
      if( ! ( _else instanceof CmsElsif ) ) out.print( Token.TOKEN_CMS_ELSE.getText() );
      _else.printSource( out );
    }
  }

}
