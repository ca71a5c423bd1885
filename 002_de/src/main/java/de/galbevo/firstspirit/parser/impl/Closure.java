/*
 * Binds a printable to a captured variable map and evaluator. print pushes the map as a context on
 * the given evaluator, prints the element and pops the context. toString renders the same output
 * to a string through the captured evaluator.
 */
package de.galbevo.firstspirit.parser.impl;

import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.parser.ContextImpl;
import de.galbevo.firstspirit.parser.Printable;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

/**
 * Represents a closure.
 *
 */
public class Closure extends AbstractPrintable
{
  private final Map<String, Object> _context;
  private final Printable _printable;
  private final Evaluator _evaluator;

  public Closure( Printable printable, Map<String, Object> context, Evaluator evaluator )
  {
    super( printable.getSourceLine(), printable.getSourceColumn() );
    _printable = printable;
    _context = context;
    _evaluator = evaluator;
  }

  public void print( Evaluator evaluator )
      throws IOException
  {
    evaluator.pushContext( new ClosureContext( _context ) );
    try
    {
      evaluator.print( _printable );
    }
    finally
    {
      // Popping in finally keeps the context stack balanced even when printing throws.
      evaluator.popContext();
    }
  }

  public String toString()
  {
    StringWriter stringWriter = new StringWriter();

    Writer oldOut = _evaluator.getOut();
    // Output is redirected only for this call and restored in finally. An IOException is
    // swallowed, so whatever was printed before it is returned.
    _evaluator.setOut( stringWriter );
    try
    {
      print( _evaluator );
    }
    catch( IOException e )
    {
      // ignored
    }
    finally
    {
      _evaluator.setOut( oldOut );
    }

    return stringWriter.toString();
  }

  public void printSource( PrintWriter out )
  {
    _printable.printSource( out );
  }

  private static class ClosureContext extends ContextImpl
  {
    private ClosureContext( Map<String, Object> vars )
    {
      super( vars, "closure" );
    }

    /**
     * Assignments made inside the closure are forwarded to the parent context.
     */
    public void setVariableValue( String variableName, Object value )
    {
      getParentContext().setVariableValue( variableName, value );
    }
  }
}
