package de.galbevo.firstspirit.parser.impl;

import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.parser.AbstractTemplateElement;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Abstract base implementation for {@link TemplateElement}s that
 * can be accessed with an identifier (such as variables, fields or methods).
 *
 *
 * @see Identifier
 */
public abstract class AbstractAccessible extends AbstractTemplateElement
{
	/**
	 * Name, line and column are fixed at construction; the line and column may later be corrected
	 * through the setters, the name never changes.
	 */
	private String _name;
	private int _line;
	private int _col;

	/**
	 * Package-private constructor, so only classes in this package can derive accessible elements.
	 */
	AbstractAccessible(String name, int line, int col)
	{
		_name = name;
		_line = line;
		_col = col;
	}

	/**
	 * Get the name of the identifier associated with this element.
	 *
	 * @return the name
	 */
	public final String getName()
	{
		return _name;
	}


	public final int getSourceLine()
	{
		return _line;
	}

	public final int getSourceColumn()
	{
		return _col;
	}

	public void setSourceLine(int value)
	{
		_line = value;
	}

	public void setSourceColumn(int value)
	{
		_col = value;
	}


	/**
	 * Evaluate this element in the context of a given object. If
	 * the object is <code>null</code>, the element is the root of
	 * a series and refers to a variable or field in the global or
	 * context scope.
	 *
	 * @param evaluator the evaluator currently used to process the template.
	 * @param value the object in context or <code>null</code>
	 *
	 * @return the object referred to in the given context
	 *
	 * @throws Exception if anything goes wrong.
	 */
	public abstract Object eval( Object value, Evaluator evaluator )
			throws Exception;


	/**
	 * The string form is the printed template source, so it depends on the subclass's printSource
	 * and not on any evaluation.
	 */
	public String toString()
	{
		StringWriter out = new StringWriter();
		this.printSource( new PrintWriter( out ) );
		return out.toString();
	}

}
