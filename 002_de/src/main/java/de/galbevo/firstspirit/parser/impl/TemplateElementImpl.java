/*
 * Container element that keeps an ordered list of printable children and renders its source by
 * printing each child in turn. Children are appended or inserted and removed by index. Evaluating
 * the element returns the element itself, and evaluating it with a variable map wraps it, the map
 * and the evaluator in a Closure.
 */
package de.galbevo.firstspirit.parser.impl;

import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.TemplateElement;
import de.galbevo.firstspirit.parser.Printable;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TemplateElementImpl extends AbstractPrintable implements TemplateElement, Expression
{
	//~ Instance fields ------------------------------------------------------------------------------------------------

	private final List<Printable>	_childs;

	//~ Constructors ---------------------------------------------------------------------------------------------------

	public TemplateElementImpl(int l, int c)
	{
		super(l, c);
		_childs	= new LinkedList<Printable>();
	}

	//~ Methods --------------------------------------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	public int getChildCount()
	{
		return _childs.size();
	}


	/**
	 * {@inheritDoc}
	 */
	public Printable getChildAt(int index)
	{
		return _childs.get(index);
	}


	/**
	 * Inserts at the given position and shifts later children up; an index outside 0..size throws.
	 */
	public void insertChild(int i, Printable child)
	{
		_childs.add(i, child);
	}


	public void removeChild(int i)
	{
		_childs.remove(i);
	}


	/**
	 * The child must also be a Printable, or the cast throws a ClassCastException.
	 */
	public void addPrintable(TemplateElement child)
	{
		_childs.add((Printable)child);
	}

	/**
	 * {@inheritDoc}
	 */
	public Closure eval(Map<String, Object> variableMapping, Evaluator evaluator)
	{
		return new Closure(this, variableMapping, evaluator);
	}

	/**
	 * Collects the concatenated source of all children into one string.
	 */
	public String getSource()
	{
		StringWriter out	= new StringWriter();
		printSource(new PrintWriter(out));
		return out.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	public void printSource(PrintWriter out)
	{
		for (Printable _printable : _childs)
		{
			_printable.printSource(out);
		}
	}


	/**
	 * Returns the element unevaluated, so callers receive the tree itself as a value.
	 */
	public Object eval(Evaluator e) throws Exception
	{
		return this;
	}
}
