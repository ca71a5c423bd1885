/*
 * Registry entry for a database entity, keyed by a composite value holding, in order, the schema
 * id, the table name and the entity id, with the gid kept in the value map under "uuid". The
 * getters read key positions 0, 1 and 2, and equality and hashing both combine gid, type and all
 * three key parts.
 */
package de.galbevo.firstspirit.common;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.registry.ValueMap;
import de.galbevo.firstspirit.registry.key.CompositeValue;

import java.util.Locale;
import java.util.UUID;

public class EntityGidEntry extends GidRegistry.GidEntry
{
	public EntityGidEntry(final UUID gid, final long schemaId, final String dbTableName, final long entityId)
	{
		// Lowercasing with a fixed Locale.ENGLISH keeps the key the same under any default locale,
		// so "ITEMS" always becomes "items".
		super(new ValueMap<>(GidRegistry.ENTITY_KEY, new CompositeValue(schemaId, dbTableName.toLowerCase(Locale.ENGLISH), entityId)));
		getValueMap().put("uuid", gid);
	}

	public EntityGidEntry(final ValueMap<CompositeValue> valueMap)
	{
		super(valueMap);
	}

	public Long getSchemaId()
	{
		final CompositeValue primaryKeyValue = getValueMap().getPrimaryKeyValue();
		return (Long) primaryKeyValue.getValue(0);
	}

	public String getDbTableName()
	{
		final CompositeValue primaryKeyValue = getValueMap().getPrimaryKeyValue();
		// Lowering again on read also covers entries built from an existing ValueMap, so "Items"
		// and "items" compare equal in equals and hashCode.
		return ((String) primaryKeyValue.getValue(1)).toLowerCase(Locale.ENGLISH);
	}

	public Long getEntityId()
	{
		final CompositeValue primaryKeyValue = getValueMap().getPrimaryKeyValue();
		return (Long) primaryKeyValue.getValue(2);
	}

	@Override
	public Type getType()
	{
		return Type.ENTITY;
	}

	@Override
	public int hashCode()
	{
		return new HashCodeBuilder().append(getGid()).append(getType()).append(getSchemaId()).append(getDbTableName()).append(getEntityId()).toHashCode();
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (!(obj instanceof EntityGidEntry))
			return false;

		final EntityGidEntry entry = (EntityGidEntry) obj;

		if (!Objects.equal(entry.getGid(), getGid())) return false;
		if (!Objects.equal(entry.getType(), getType())) return false;
		if (!Objects.equal(entry.getSchemaId(), getSchemaId())) return false;
		if (!Objects.equal(entry.getDbTableName(), getDbTableName())) return false;
		if (!Objects.equal(entry.getEntityId(), getEntityId())) return false;

		return true;
	}

	@Override
	public CompositeValue toCompositeValue()
	{
		return getValueMap().getPrimaryKeyValue();
	}

	@Override
	public String toString()
	{
		return "EntityGidEntry[" + getGid() + " | schema=" + getSchemaId() + ", dbTable=" + getDbTableName() + ", id=" + getEntityId() + ']';
	}
}
