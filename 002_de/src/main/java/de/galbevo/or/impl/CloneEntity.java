/*
 * Copies attribute values from a source entity into a destination of the same entity type by
 * letting every attribute of that type accept this visitor. Simple values are copied unless they
 * are read-only, key or excluded by name, and Color, XML, JSON and Date values are duplicated
 * first. Entity references are deep-copied into a new session entity, shared, or left unchanged,
 * depending on aggregation and the opposite attribute. By-value lists are rebuilt from new
 * entities, and aggregate lists receive the source entities themselves.
 */
package de.galbevo.or.impl;

import de.galbevo.or.ORException;
import de.galbevo.or.impl.schema.AbstractAttribute;
import de.galbevo.or.impl.schema.AggregateAttribute;
import de.galbevo.or.impl.schema.AttributeVisitor;
import de.galbevo.or.impl.schema.EntityAttribute;
import de.galbevo.or.impl.schema.JsonValue;
import de.galbevo.or.impl.schema.ListAttribute;
import de.galbevo.or.impl.schema.SimpleAttributeImpl;
import de.galbevo.or.impl.schema.XMLValue;
import de.galbevo.or.schema.ComposedAttribute;
import de.galbevo.or.schema.Entity;

import java.awt.Color;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Copies the attribute values of a {@link Entity} into another <code>Entity</code> of the same type.
 *
 */
public class CloneEntity implements AttributeVisitor
{
	/**
	 * Names of simple attributes that are never copied, matched against attribute.getName().
	 */
	private static final Collection<String> ATTRIBUTES_NOT_TO_COPY;

	static {
		final Set<String> set = new HashSet<String>(Arrays.asList(
				"wf id",
				"wf col"
		));
		ATTRIBUTES_NOT_TO_COPY = Collections.unmodifiableCollection(set);
	}

	private final EntityImpl _src;
	private final EntityImpl _dest;
	/**
	 * At most one entity attribute is skipped, matched by identity in visit(EntityAttribute); null
	 * means none.
	 */
	private EntityAttribute _omitThisAttribute;

	CloneEntity(EntityImpl src, EntityImpl dest)
	{
		this._src = src;
		this._dest = dest;
	}

	/**
	 * Omits (skip) copying the value of the specified <code>EntityAttribute</code>.
	 * Attributes of other types are ignored.
	 *
	 * @param attribute the attribute which should be omitted
	 */
	public void omit(ComposedAttribute attribute)
	{
		// Passing null clears the omission; any other non-entity attribute leaves the earlier
		// setting unchanged.
		if (attribute == null || attribute instanceof EntityAttribute)
			this._omitThisAttribute = (EntityAttribute) attribute;
	}

	public void copy() throws ORException
	{
		// When the entity types differ, the destination stays untouched and no exception is
		// raised.
		if (_src.getEntityType().equals(_dest.getEntityType()))
		{
			final Collection<AbstractAttribute<?>> attributes = _src.getEntityType().getAttributes();
			for (AbstractAttribute<?> attribute : attributes)
			{
				attribute.accept(this);
			}
		}
	}

	/**
	 * Copies the value of a writable, non-key simple attribute.
	 *
	 * @param attribute the attribute to process
	 */
	public <T> void visit(final SimpleAttributeImpl<T> attribute) throws ORException
	{
		if (attribute.isReadOnly())
		{
			return;
		}
		if (attribute.isKey())
		{
			return;
		}
		if (ATTRIBUTES_NOT_TO_COPY.contains(attribute.getName()))
		{
			return;
		}

		T value = _src.getValue(attribute);

		try
		{
			// deep copy
			if (value instanceof Color)
			{
				// The alpha flag set to true keeps the alpha channel that getRGB returns.
				value = (T) new Color(((Color) value).getRGB(), true);
			}
			else if (value instanceof XMLValue)
			{
				value = (T) ((XMLValue) value).clone();
			}
			else if (value instanceof JsonValue)
			{
				value = (T) ((JsonValue) value).clone();
			}
			else if (value instanceof Date)
			{
				value = (T) ((Date) value).clone();
			}
		}
		catch (CloneNotSupportedException e)
		{
			throw new ORException(e);
		}

		_dest.setValue(attribute, value);
	}

	public void visit(EntityAttribute attribute) throws ORException
	{
		if (_omitThisAttribute == attribute)
		{
			return;
		}

		final Entity entity = _src.getValue(attribute);
		// A null source value clears the destination. A main attribute aggregated by value gets a
		// new entity of the target type from the destination's session, filled through copyFrom.
		// An attribute with no opposite, or with a to-many opposite, shares the same entity. In
		// every other case, such as a to-one opposite, the destination value is left unchanged.
		if (entity == null)
		{
			_dest.setValue(attribute, null);
		}
		else if (attribute.isMainAttribute() && attribute.isAggregateByValue())
		{
			// de facto the Entity is copied
			final String targetTypeName = attribute.getTargetType().getName();
			Entity copy = _dest.getSession().createEntity(targetTypeName);
			copy.copyFrom(entity);
			_dest.setValue(attribute, copy);
		}
		else if (attribute.getOpposedAttribute() == null || attribute.getOpposedAttribute().isToMany())
		{
			// just copy it, because it's explicitely a reference
			_dest.setValue(attribute, entity);
		}
	}

	/**
	 * Only by-value lists with at least one element are copied. Every other case sets the
	 * destination to null.
	 */
	public void visit(ListAttribute attribute) throws ORException
	{
		if (attribute.isAggregateByValue())
		{
			final PersistentList entities = _src.getValue(attribute);
			if (entities != null && entities.size() > 0)
			{
				final PersistentList value = _dest.getValue(attribute);
				String targetTypeName = attribute.getTargetType().getName();
				for (final Entity entity : entities)
				{
					// Each new entity is appended to the destination's current list before being
					// filled; the opposed attribute is passed to copyFrom.
					final EntityImpl dest = _dest.getSession().createEntity(targetTypeName);
					value.add(dest);
					dest.copyFrom(entity, attribute.getOpposedAttribute());
				}

				return;
			}
		}

		_dest.setValue(attribute, null);
	}

	/**
	 * Adds the source entities themselves, not copies, to the destination list; a null or empty
	 * source sets null.
	 */
	public void visit(AggregateAttribute attribute) throws ORException
	{
		final PersistentList entities = _src.getValue(attribute);
		if (entities != null && entities.size() > 0)
		{
			final PersistentList value = _dest.getValue(attribute);
			for (final Entity entity : entities)
			{
				value.add(entity);
			}
		}
		else
		{
			_dest.setValue(attribute, null);
		}
	}
}
