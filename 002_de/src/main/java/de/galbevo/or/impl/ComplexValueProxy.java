/*
 * Holds the key column names and values, plus an optional join, that identify data to load later,
 * together with the query time the caller passes in. Slots are filled in order by add.
 * createKeyValue wraps the values for an entity type's name. createSelect builds a select on that
 * type: one key with no join becomes a single column equality, and any other case becomes an And
 * of every equality plus the join.
 */
package de.galbevo.or.impl;

import de.galbevo.or.ORException;
import de.galbevo.or.query.And;
import de.galbevo.or.query.ColumnEqual;
import de.galbevo.or.query.Join;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.KeyValue;

import java.io.Serializable;

public class ComplexValueProxy implements Serializable
{
	private static final long serialVersionUID  = 0L;

	private final String[]  _columnNames;
	private final Object[]  _keyValues;
	private final long      _queryTime;
	private Join _join;

	ComplexValueProxy(final int size, final long time)
	{
		this._columnNames = new String[size];
		this._keyValues = new Object[size];
		this._queryTime = time;
	}

	ComplexValueProxy(final long time, final String name, final Object value)
	{
		this(1, time);
		this._columnNames[0] = name;
		this._keyValues[0] = value;
	}

	/**
	 * A slot counts as free while its name is null. A proxy of size 2 accepts two adds and throws
	 * IllegalStateException on a third.
	 */
	void add(final String name, final Object value)
	{
		for (int i = 0; i < _columnNames.length; ++i)
		{
			if (_columnNames[i] == null)
			{
				_columnNames[i] = name;
				_keyValues[i] = value;
				return;
			}
		}

		throw new IllegalStateException();
	}

	void setJoin(final Join join)
	{
		_join = join;
	}

	long getQueryTime()
	{
		return _queryTime;
	}

	KeyValue createKeyValue(final EntityType entityType) throws ORException
	{
		return new KeyValue(entityType.getName(), _keyValues);
	}

	/**
	 * Every slot goes into the constraint, so all add calls must happen before this one.
	 */
	SelectImpl createSelect(final EntityType entityType) throws ORException
	{
		final SelectImpl select = new SelectImpl(entityType.getName());

		if (_join == null && _columnNames.length == 1)
		{
			select.setConstraint(new ColumnEqual(_columnNames[0], _keyValues[0]));
		}
		else
		{
			final And constraint = new And();
			for (int i = 0; i < _columnNames.length; ++i)
			{
				constraint.add(new ColumnEqual(_columnNames[i], _keyValues[i]));
			}

			if (_join != null)
			{
				constraint.add(_join);
			}

			select.setConstraint(constraint);
		}

		return select;
	}

	String getColumnName(final int index)
	{
		return _columnNames[index];
	}

	Object getValue(final int index)
	{
		return _keyValues[index];
	}

	public String toString()
	{
		final StringBuilder builder = new StringBuilder(64 * _columnNames.length);
		builder.append('[');

		builder.append(_columnNames[0]).append(": ").append(_keyValues[0]);

		for (int i = 1; i < _columnNames.length; ++i)
		{
			builder.append(',').append(_columnNames[i]).append(": ").append(_keyValues[i]);
		}

		builder.append(']');
		return builder.toString();
	}
}
