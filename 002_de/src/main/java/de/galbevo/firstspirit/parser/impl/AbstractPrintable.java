package de.galbevo.firstspirit.parser.impl;

import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.TemplateElement;
import de.galbevo.firstspirit.parser.Printable;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Base class for printable elements.
 *
 */
public abstract class AbstractPrintable extends Statement implements Printable
{
  
  /**
   * Optional file info; it may stay null when the short constructor is used.
   */
  private String _info;

  /**
   * Create a new AbstractPrintable.
   *
   * @param line the source line
   * @param col  the source column.
   */
  protected AbstractPrintable( int line, int col )
  {
    super( line, col );
  }

  /**
   * Create a new AbstractPrintable with optional specification of file info.
   *
   * @param line     the source line
   * @param col      the source column.
   * @param fileInfo optional fileInfo as printed on error messages.
   */
  protected AbstractPrintable( int line, int col, String fileInfo )
  {
    super( line, col );
    setInfo( fileInfo );
  }

  /**
   * Set the info for this printable. For file printables is typically the name
   * of the file. May be <code>null</code>.
   *
   * @param value the info string or <code>null</code>
   */
  public final void setInfo( String value )
  {
    _info = value;
  }

  /**
   * Get the info for this printable.
   *
   * @return the info or <code>null</code> 
   */
  public String getInfo()
  {
    return _info;
  }

  /**
   * Checks whether this element is anonymous.
   * <p>
   * The default implementation always returns <code>false</code>.
   *
   * @return <code>false</code>
   */
  public boolean isAnonymous()
  {
    return false;
  }

  /**
   * Abstract Printable statements cannot have children.
   *
   * @return 0
   */
  public int getChildCount()
  {
    // Always zero here, so getParameter always returns null and isEmpty is always true unless a
    // subclass reports children.
    return 0;
  }

  /**
   * Abstract Printable statements cannot have children.
   *
   * @param index the element index
   * @return the child element
   * @throws IndexOutOfBoundsException if an element with the given index doesn't exist
   */
  public TemplateElement getChildAt( int index )
  {
    throw new IndexOutOfBoundsException( Integer.toString( index ) );
  }


  /**
   * Return the value for a declared (named) parameter.
   *
   * @param name the name of the parameter
   * @return the parameter value or null
   */
  public Expression getParameter( String name )
  {
    int len = this.getChildCount();
    for( int i = 0; i < len; i++ )
    {
      TemplateElement child = this.getChildAt( i );
      if( child instanceof NamedParameter )
      {
        // test if this is the correct parameter
        if( name.equals( ( ( NamedParameter ) child ).getName() ) )
        {
          return ( ( NamedParameter ) child ).getExpression();
        }
      }
    }
    // not declared.
    return null;
  }



  /**
   * check if this element is empty. This is the default implementation.
   *
   * @return <code>true</code> if this element has no children
   */
  public boolean isEmpty()
  {
    return getChildCount() == 0;
  }

  /**
   * Print the result of an expression to a print writer.
   *
   * @param evaluator the evaluator currently used to process the template.
   * @throws java.io.IOException if anything goes wrong.
   */
  public void print( Evaluator evaluator ) throws IOException
  {
      // override me!
      int childCount = getChildCount();
      // Children that are not Printable are skipped silently; each Printable is printed through
      // the evaluator and never directly.
      for( int i = 0; i < childCount; i++ )
      {
        TemplateElement element = getChildAt( i );
        if( element instanceof Printable )
        {
          evaluator.print( ( Printable ) element );
        }
      }
  }

  /**
   * Evaluate this object and return its result.
   * <p>
   * Abstract Printable statements cannot have return values.
   *
   * @param evaluator the evaluator currently used to process the template.
   * @return never returns normally.
   * @throws Exception if anything goes wrong.
   * @throws UnsupportedOperationException always.
   */
  public Object eval( Evaluator evaluator ) throws Exception
  {
    throw new UnsupportedOperationException();
  }


  /**
   * Logs an exception or rethrows it, if it is an {@link IOException}.
   * 
   * @param evaluator evaluator that calls the log method.
   * @param e         exception to log or rethrow.
   * @throws IOException will be thrown, if e is an instance of IOException.
   */
  protected static void rethrowOrLog( Evaluator evaluator, Exception e )
    throws IOException
  {
    rethrowOrLog( evaluator, e, "" );
  }

  /**
   * Logs an exception or rethrows it, if it is an {@link IOException}.
   * 
   * @param evaluator     evaluator that calls the log method.
   * @param e             exception to log or rethrow.
   * @param messagePrefix the prefix for the message of the exception.
   * @throws IOException will be thrown, if e is an instance of IOException.
   */
  protected static void rethrowOrLog( Evaluator evaluator, Exception e, String messagePrefix )
    throws IOException
  {
    // The order of the checks matters: I/O errors always propagate, and an InterruptedException
    // restores the thread's interrupt flag before it is logged.
    if(     e instanceof IOException )
    {
      throw ( IOException ) e;
    }
    else if( e instanceof InterruptedException )
    {
      Thread.currentThread().interrupt();
      evaluator.logError( "interrupt received", e );
    }
    else if( Thread.currentThread().isInterrupted() )
    {
      throw new InterruptedIOException( "interrupt received" );
    }
    else if(    e instanceof EvalException
              || e instanceof RuntimeException )
    {
      // When there is no message, the exception's own string form is used so the log entry is
      // never just the prefix followed by "null".
      String message = ( e.getMessage() != null ) ? messagePrefix + e.getMessage() : ( messagePrefix + e );
      evaluator.logError( message, e );
    }
    else
    {
      evaluator.logError( messagePrefix + e.toString(), e );
    }
  }

}
