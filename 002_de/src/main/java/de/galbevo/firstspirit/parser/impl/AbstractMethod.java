package de.galbevo.firstspirit.parser.impl;

import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.Method;
import de.galbevo.firstspirit.access.template.TemplateElement;

import java.io.PrintWriter;

/**
 * Base implementation for template method calls.
 *
 * 
 */
public abstract class AbstractMethod
		extends AbstractExpression
		implements Method
{
	
	/**
	 * Create a new AbstractMethod.
	 *
	 * @param line the source line
	 * @param col  the source column.
	 */
	public AbstractMethod( int line, int col )
	{
		super( line, col );
	}


	/**
	 * Return the value for a declared (named) parameter.
	 *
	 * @param name the name of the parameter
	 *
	 * @return the parameter value or null
	 */
	public Expression getParameter( String name )
	{
		// The first NamedParameter whose name matches wins; positional children are skipped, and
		// an empty child list yields null.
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
	 * Print the source code of this method call.
	 *
	 * @param out the destination writer
	 */
	public void printSource( PrintWriter out )
	{
		out.print( this.getName() );
		out.print( '(' );

		int len = this.getChildCount();
		for( int i = 0; i < len; i++ )
		{
			// The separator is printed only between arguments, so a call with no children prints
			// as "name()".
			if( i > 0 )
			{
				out.print( ", " );
			}
			this.getChildAt( i ).printSource( out );
		}
		out.print( ')' );
	}

}
