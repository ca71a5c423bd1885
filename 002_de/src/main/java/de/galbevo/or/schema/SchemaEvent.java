package de.galbevo.or.schema;

/**
 * A schema event contains a reference to the added or removed entity type.
 */
public class SchemaEvent
{
	/**
	 * The entity type that was added or removed.
	 */
	private EntityType _entityType;

	public SchemaEvent(EntityType entityType)
	{
		_entityType = entityType;
	}

	
	public EntityType getEntityType()
	{
		return _entityType;
	}
}
