/*
 * Collects element expressions for a brace literal and evaluates them into either a sorted set of
 * values or a sorted map of entries. Elements are added through a lenient or a strict method; both
 * track whether the literal is still a set or has become a map. A literal counts as a set until a
 * map entry arrives or setIsMap is called, so an empty literal evaluates to an empty set by
 * default. eval and printSource walk the same element list in insertion order.
 */
package de.galbevo.firstspirit.parser.impl;

import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.access.template.TemplateElement;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@link de.galbevo.firstspirit.access.template.TemplateElement} for Set (and Map) definitions:<br>
 * <code>$CMS_SET({"a", "b", "c"})</code><br>
 * produces a sorted set of Strings: [a, b, c]
 *
 */
public class SetExpression extends AbstractExpression
{
	//~ Instance fields ------------------------------------------------------------------------------------------------

	private final List<Expression> _elements;
	/**
	 * True until a map entry is added or setIsMap is called; decides whether eval builds a set or
	 * a map.
	 */
	private boolean _isSetExpression = true;

	//~ Constructors ---------------------------------------------------------------------------------------------------


	SetExpression(int l, int c)
	{
		super(l, c);
		_elements	= new LinkedList<Expression>();
	}

	//~ Methods --------------------------------------------------------------------------------------------------------

	/**
	 * Lenient implementation. A map-entry turns the expression into a map unless the set already has elements.
	 */
	void addElement_lenient(Expression element)
	{
		// A map entry can turn an empty literal into a map, but it raises an error once the
		// literal holds plain elements; plain elements are still appended after entries.
		if(element instanceof MapEntry)
		{
			if(!_elements.isEmpty() && _isSetExpression)
				throw new ParsingError("cannot append named parameter to a set", element.getSourceLine(), element.getSourceColumn());
			_isSetExpression = false;
		}
		_elements.add(element);
	}
	/**
	 * Strict implementation. Does not allow mixing map-entries with other elements.
	 */
	void addElement(Expression element)
	{
		// The first element fixes the kind: an entry makes a map, anything else a set, and every
		// later element must then be of the same kind.
		if(_elements.isEmpty())
			_isSetExpression = !(element instanceof MapEntry);
		else if(element instanceof MapEntry && _isSetExpression)
			throw new ParsingError("cannot append named parameter to a set", element.getSourceLine(), element.getSourceColumn());
		else if(!(element instanceof MapEntry) && !_isSetExpression)
			throw new ParsingError("cannot append non map-entry to map", element.getSourceLine(), element.getSourceColumn());
		_elements.add(element);
	}

	/**
	 * Lets an empty literal evaluate to an empty map instead of an empty set.
	 */
	void setIsMap()
	{
		_isSetExpression = false;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getChildCount()
	{
		return _elements.size();
	}


	/**
	 * {@inheritDoc}
	 */
	public TemplateElement getChildAt(int index)
	{
		return _elements.get(index);
	}

	/**
	 * {@inheritDoc}
	 */
	public Object eval(Evaluator eval) throws Exception
	{
		if(_isSetExpression)
		{
			// Values that the comparator treats as equal collapse into one, so a literal written
			// with "a" twice yields one element.
			Set<Object> set	= new SortedSet();
			for (Expression expression : _elements)
			{
				set.add(expression.eval(eval));
			}
			return set;
		}
		// Every element is cast to a map entry here, so this branch relies on the literal holding
		// only entries.
		Map<Object, Object> map	= new SortedMap();
		for (Expression expression : _elements)
		{
			MapEntry entry = (MapEntry)expression;
			// A later entry whose key compares equal to an earlier one replaces that earlier
			// value.
			map.put(entry.evalKey(eval), entry.eval(eval));
		}
		return map;
	}

	/**
	 * {@inheritDoc}
	 */
	public void printSource(PrintWriter out)
	{
		out.print('{');
		// Separates elements with ", ", for example "{a, b}"; an empty literal prints "{}".
		if (!_elements.isEmpty())
		{
			Iterator<Expression> i	= _elements.iterator();
			while (true)
			{
				i.next().printSource(out);
				if (i.hasNext())
				{
					out.print(", ");
				}
				else
				{
					break;
				}
			}
		}
		out.print('}');
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean mayReturnBoolean() {
		return false;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean mayReturnString() {
		return false;
	}
}
