package de.galbevo.firstspirit.logging.audit.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Representation of a java object property that is either an atomic type (String, primitive, enum, etc.) or a collection (array, list, map, etc.)
 */
public class Property implements Comparable<Property>
{
	private static final String PATH_SEPARATOR = "/";

	/**
	 * Different states of a property.
	 */
	public enum State
	{
		UNCHANGED,
		CHANGED,
		ADDED,
		REMOVED
	}

	private final String _name;
	private final String _type;
	private final Object _value;
	/**
	 * Insertion order is not kept for readers; getChildren returns them sorted by path.
	 */
	private final List<Property> _children;
	private Property _parent;
	private String _path;
	private State _state;
	private Object _changedValue;
	private boolean _print;

	public Property(final Property parent, final String name, final String type, final Object value)
	{
		_parent = parent;
		_value = value;
		_name = name;
		_type = type;
		_children = new ArrayList<>();
		_state = State.UNCHANGED;
		_changedValue = null;
		_print = false;
	}

	/**
	 * Returns the parent property
	 *
	 * @return parent property
	 */
	public Property getParent()
	{
		return _parent;
	}

	/**
	 * Indicates whether this property is the root property or not.
	 *
	 * @return {@code true} if this property is the root property, {@code false} else
	 */
	public boolean isRoot()
	{
		return _parent == null;
	}

	/**
	 * Indicates whether this property has child properties or not.
	 *
	 * @return {@code true} if this property has children, {@code false} else
	 */
	public boolean hasChildren()
	{
		return !_children.isEmpty();
	}

	/**
	 * Returns all child properties.
	 *
	 * @return child properties
	 */
	public SortedSet<Property> getChildren()
	{
		// A new set on each call, so callers may iterate while addChild changes this list, as
		// addRemoved does.
		return new TreeSet<>(_children);
	}

	/**
	 * Add a new child to this property.
	 *
	 * @param child child property
	 */
	public void addChild(final Property child)
	{
		_children.add(child);
		final Property oldParent = child.getParent();
		// The path cache is cleared only when the child moves to another parent, so a move changes
		// the path the next getPath returns.
		if (oldParent != null && oldParent != this)
		{
			oldParent._children.remove(child);
			// The moved node's cache and the cached paths of all its descendants are cleared.
			child.clearPath();
		}
		child._parent = this;
	}

	private void clearPath()
	{
		_path = null;
		for (final Property c : _children)
		{
			c.clearPath();
		}
	}

	/**
	 * Returns the property name
	 *
	 * @return property name
	 */
	public String getName()
	{
		return _name;
	}

	/**
	 * Returns the name of the property type.
	 *
	 * @return the property type
	 */
	public String getType()
	{
		return _type;
	}

	/**
	 * Returns the property path - the concatenation of all names from the root down to this property separated by /.
	 *
	 * @return property path
	 */
	public String getPath()
	{
		if (_path == null)
		{
			final StringBuilder path = new StringBuilder();
			Property p = this;
			while (p != null)
			{
				if (path.length() > 0)
				{
					path.insert(0, PATH_SEPARATOR);
				}
				path.insert(0, p.getName());
				p = p.getParent();
			}
			_path = path.toString();
		}
		// Once computed the path is cached until this property or an ancestor moves.
		return Objects.requireNonNull(_path);
	}

	/**
	 * Returns the property value
	 *
	 * @return property value or null
	 */
	public Object getValue()
	{
		return _value;
	}

	/**
	 * Returns the state of this property.
	 *
	 * @return property state
	 */
	State getChangedState()
	{
		return _state;
	}

	/**
	 * Sets the state of this property
	 *
	 * @param state property state
	 */
	void setChangedState(final State state)
	{
		_state = Objects.requireNonNull(state);
	}

	/**
	 * Returns the changed value of this property
	 *
	 * @return changed value
	 */
	Object getChangedValue()
	{
		return _changedValue;
	}

	/**
	 * Sets the changed value of this property
	 *
	 * @param value changed value
	 */
	void setChangedValue(final Object value)
	{
		_changedValue = value;
	}

	/**
	 * Indicates whether the property should be printed or not.
	 *
	 * @return {@code true} if this property should be printed, {@code false} else
	 */
	public boolean getPrint ()
	{
		return _print;
	}

	/**
	 * Sets whether the property should be printed or not.
	 *
	 * @param print {@code true} if this property should be printed, {@code false} else
	 */
	public void setPrint(final boolean print)
	{
		_print = print;
	}

	@Override
	public int hashCode()
	{
		// Identity, ordering and hashing all use the path, so two properties at the same path
		// count as equal and a TreeSet keeps only one of them.
		return this.getPath().hashCode();
	}

	@Override
	public boolean equals(final Object obj)
	{
		return obj == this || obj instanceof Property && this.getPath().equals(((Property) obj).getPath());
	}

	@Override
	public int compareTo(final Property p)
	{
		return this.getPath().compareTo(p.getPath());
	}

	@Override
	public String toString()
	{
		if (_parent == null) return getPath(); // root
        // For changed leaves the old value is shown first, then the current one.
        return getPath() + " (" + getType() + ") {'" +
                (_changedValue != null ? Parser.valueToString(_changedValue) + "', '" : "") + Parser.valueToString(_value) + "'}";
	}
}
