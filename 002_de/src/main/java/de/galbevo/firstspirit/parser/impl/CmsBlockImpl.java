package de.galbevo.firstspirit.parser.impl;

import de.galbevo.firstspirit.access.template.CmsBlock;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.Method;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.parser.Printable;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Represents a <code>$CMS_BLOCK(mode:x [, param:value]*)$</code> block whose body
 * is printed depending on the given mode.
 *
 */
public class CmsBlockImpl
    extends AbstractPrintable
    implements Method, CmsBlock
{
  /**
   * The map gives lookup by name and detects duplicates; the list keeps the declaration order for
   * printSource.
   */
  private final Map<String, Expression> _map = new TreeMap<String, Expression>();
  private final List<NamedParameter> _params = new ArrayList<NamedParameter>();

  private Printable _body;

  /**
   * Create a new CmsBlockImpl.
   *
   * @param line the source line
   * @param col  the source column.
   */
  public CmsBlockImpl( int line, int col )
  {
    super( line, col );
  }

  /**
   * Return the "name" of this method. For this class it is always "CMS_BLOCK".
   *
   * @return "CMS_BLOCK"
   */
  public String getName()
  {
    return "CMS_BLOCK";
  }

  /**
   * Add a parameter to this method.
   *
   * @param value the named parameter
   * @throws de.galbevo.firstspirit.access.template.ParsingError
   *          if the parameter was already declared or
   *          is not a named parameter.
   */
  public void addParameter( Expression value )
  {
    // Positional parameters and repeated names are both rejected at parse time.
    if( !( value instanceof NamedParameter ) )
    {
      throw new ParsingError(
          "$CMS_BLOCK(mode:x [, param:value]*)$: Only named parameter are supported",
          value.getSourceLine(), value.getSourceColumn() );
    }
    NamedParameter param = ( NamedParameter ) value;

    if( _map.containsKey( param.getName() ) )
    {
      throw new ParsingError( "duplicate parameter '" + param.getName() + '\'',
          value.getSourceLine(), value.getSourceColumn() );
    }
    _map.put( param.getName(), param.getExpression() );
    _params.add( param );
  }

  public void setBody( Printable body )
  {
    _body = body;
  }

  public Printable getBody()
  {
    return _body;
  }

  /**
   * Checks the syntax of this element and that the parameter 'mode' is declared.
   *
   * @throws de.galbevo.firstspirit.access.template.ParsingError
   *          if anything went wrong.
   */
  public void checkSyntax()
      throws ParsingError
  {
    super.checkSyntax();
    // mode is required at parse time, even though print falls back to "ignore" when mode evaluates
    // to null.
    if( !_map.containsKey( "mode" ) )
    {
      throw new ParsingError( "missing parameter 'mode'",
          getSourceLine(), getSourceColumn() );
    }
  }

  /**
   * Print the source code of this method call.
   *
   * @param out the destination writer
   */
  public void printSource( PrintWriter out )
  {
    out.print( "$CMS_BLOCK(" );

    if( _params.size() > 0 )
    {
      Iterator<NamedParameter> it = _params.iterator();
      it.next().printSource( out );
      while( it.hasNext() )
      {
        out.print( ", " );
        it.next().printSource( out );
      }
    }
    out.print( ")$" );
    _body.printSource( out );
    //noinspection HardCodedStringLiteral
    out.print( "$CMS_END_BLOCK$" );
  }

  /**
   * Print the result of this method to a print writer.
   *
   * @param evaluator the evaluator currently used to process the template.
   * @throws java.io.IOException if anything goes wrong.
   */
  public void print( Evaluator evaluator )
      throws IOException
  {
    try
    {
      String mode = getParameter( "mode", evaluator, String.class, "ignore" );

      // Mode names are matched case-insensitively. Only ignore, trim and custom produce a result;
      // "file" and unknown modes fall through to the invalid-mode error.
      if( "ignore".equalsIgnoreCase( mode ) )
      {
        return;
      }
      else if( "trim".equalsIgnoreCase( mode ) )
      {
        modeTrim( evaluator );
        return;
      }
      else
      {
        //noinspection IfStatementWithTooManyBranches
        if( "custom".equalsIgnoreCase( mode ) )
        {
          modeCustom( evaluator );
          return;
        }
        //noinspection IfStatementWithIdenticalBranches
        if( "file".equalsIgnoreCase( mode ) )
        {
          // TODO implement me!
        }
      }
      evaluator.logError( "invalid mode: '" + mode + '\'' );
    }
    catch( Exception e )
    {
      // I/O errors propagate; every other failure is logged by rethrowOrLog.
      rethrowOrLog( evaluator, e );
    }
  }

  /**
   * A value that is missing, null, or of the wrong type falls back to the default. Only a wrong
   * type is logged as a warning; the other two are logged at debug level.
   */
  private <T> T getParameter( String name, Evaluator evaluator, Class<T> type, T defaultValue )
      throws Exception
  {
    Expression expression = _map.get( name );
    if( expression == null )
    {
      evaluator.logDebug( "missing value for parameter '" + name
          + "', fallback to " + defaultValue );
      return defaultValue;
    }
    Object value = expression.eval( evaluator );
    if( value == null )
    {
      evaluator.logDebug( "value for parameter '" + name
          + "' is null, fallback to " + defaultValue );
      return defaultValue;
    }
    if( type.isAssignableFrom( value.getClass() ) )
    {
      return type.cast( value );
    }
    evaluator.logWarning( "invalid value for parameter '" + name + "': " + value );
    return defaultValue;
  }

  private void modeTrim( Evaluator evaluator )
      throws IOException
  {
    try
    {
      Writer oldOut = evaluator.getOut();
      Writer newOut;

      // -1 (also the default) leaves output unchanged; levels 0 to 4 wrap the writer; any other
      // value warns and leaves output unchanged.
      int level = getParameter( "level", evaluator, Number.class, -1 ).intValue();
      switch( level )
      {
        case -1:
          newOut = oldOut;     // unchanged
          break;
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
          newOut = TrimWriter.create( level, oldOut, getParameter( "char", evaluator, String.class, "\n" ) );
          break;
        default:
          evaluator.logWarning( "invalid value for parameter 'level': " + level );
          newOut = oldOut;
      }

      evaluator.setOut( newOut );
      try
      {
        _body.print( evaluator );
      }
      finally
      {
        // The nested finally restores the original writer even when finish() throws.
        try
        {
          if( newOut instanceof TrimWriter )
          {
            ( ( TrimWriter ) newOut ).finish();
          }
        }
        finally
        {
          evaluator.setOut( oldOut );
        }
      }
    }
    catch( IOException e )
    {
      throw e;
    }
    catch( Exception e )
    {
      // Non-I/O failures are logged with this block's source position and do not propagate.
      evaluator.logError( getSourceLine(), getSourceColumn(), e.toString(), e );
    }
  }

  private void modeCustom( Evaluator evaluator )
      throws Exception
  {
    Writer oldOut = evaluator.getOut();
    // When no writer is given, the current writer is used, so the body prints normally.
    Writer newOut = getParameter( "writer", evaluator, Writer.class, oldOut );
    evaluator.setOut( newOut );
    try
    {
      _body.print( evaluator );
    }
    finally
    {
      if( newOut instanceof TrimWriter )
      {
        ( ( TrimWriter ) newOut ).finish();
      }
      evaluator.setOut( oldOut );
    }
  }
}
