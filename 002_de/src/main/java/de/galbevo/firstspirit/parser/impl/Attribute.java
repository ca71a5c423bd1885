package de.galbevo.firstspirit.parser.impl;

import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.TemplateElement;

import java.io.PrintWriter;

/**
 * Represents an attribute in a template. An attribute is like
 * an <a href="Identifier.html">Identifier</a>, expect that
 * it refers to functionality related to an arbitrary object
 * (the context object of the evaluator).
 * <p>
 * Attributes are not declared explicitly, and they are assumed
 * to be optional. It is possible to address any attribute on any
 * object, regardless if the used evaluator is able to resolve
 * it. If the attribute does not exist or is not recognized it
 * evaluates to an {@link de.galbevo.firstspirit.parser.eval.Undefined} information.
 *
 * 
 *
 * @see Identifier
 */
public class Attribute
		extends AbstractAccessible
{

	/**
	 * Create a new Attribute.
	 *
	 * @param name the name of the attribute
	 * @param line the source line
	 * @param col  the source column
	 */
	public Attribute( String name, int line, int col )
	{
		super( name, line, col );
	}


	/**
	 * Evaluate this element in the context of a given object. If
	 * the object is <code>null</code>, the element is the root of
	 * a series and refers to a variable or field in the global or
	 * context scope.
	 *
	 * @param evaluator  the evaluator currently used to process the template.
	 * @param context the object in context or <code>null</code>
	 * @return the object referred to in the given context
	 * @throws Exception if anything goes wrong.
	 */
	public Object eval( Object context, Evaluator evaluator ) throws Exception
	{
		// Resolution is left entirely to the evaluator; a context of null means the attribute is
		// looked up at root scope.
		return evaluator.getAttribute( context, this.getName() );
	}

	/**
	 * Print the source code of this attribute
	 *
	 * @param out the destination writer
	 */
	public void printSource( PrintWriter out )
	{
		out.print( this.getName() );
	}


	/**
	 * Attributes always have one child - itself as identifier.
	 *
	 * @return 1
	 */
	// begin $qluenter ignore
	public int getChildCount()
	{
		// Always one, matching getChildAt, which accepts only index 0.
		return 1;
	}
	// end $qluenter ignore

	/**
	 * Return the single child of this attribute. A new child is created
	 * on every call to this method. The child is an identifier with
	 * the name of this attribute.
	 *
	 * @param index the child index.
	 *
	 * @return the new identifier
	 */
	// begin $qluenter ignore
	public TemplateElement getChildAt( int index )
	{
		if( index == 0 )
		{
			// A fresh Identifier is built on every call, so two calls never return the same
			// instance and changes made to the child are lost.
			return new Identifier( this.getName(), this.getSourceLine(), this.getSourceColumn() );
		}
		throw new IndexOutOfBoundsException( Integer.toString( index ) );
	}
	// end $qluenter ignore

}
