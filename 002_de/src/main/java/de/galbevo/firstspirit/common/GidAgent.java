package de.galbevo.firstspirit.common;

import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.or.Session;
import de.galbevo.or.schema.Entity;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A specialist, capable of performing GID-related data store operations.
 */
public interface GidAgent
{
	/**
	 * Key used to look up this specialist by type.
	 */
	SpecialistType<GidAgent> TYPE = new SpecialistType<GidAgent>() {};

	/**
	 * Migrates the given {@link Schema}.
	 * @param schema the schema to update.
	 * @return the {@link Session Session} containing migrated data.
	 * @throws LockException if the schema is locked.
	 * @throws ElementDeletedException if the schema is deleted.
	 */
	Session migrateSchema(Schema schema) throws LockException, ElementDeletedException;

	/**
	 * Adapt GIDs on the data objects in the given list of entities with respect to the given
	 * source schema.
	 * @param schema the source schema.
	 * @param entities the list of entities to modify.
	 * @param allowStale whether stale GIDs may occur in the given list of entities.
	 * @return the result of the adaptation.
	 */
	GidAdaptationResult adaptGid(Schema schema, List<Entity> entities, boolean allowStale) throws Throwable;

	/**
	 * Adapt GIDs on the data objects in the given entities with respect to the given
	 * source schema.
	 * @param schema the source schema.
	 * @param entities the entities to modify, each mapped to a {@link UUID}.
	 * @param allowStale whether stale GIDs may occur in the given entities.
	 * @return the result of the adaptation.
	 */
	GidAdaptationResult adaptGid(Schema schema, Map<Entity, UUID> entities, boolean allowStale) throws Throwable;

	/**
	 * Loads and returns the {@link Entity} object matching the given descriptor.
	 * @param uid an encoded descriptor of the object.
	 * @return the {@link Entity}.
	 * @throws IllegalArgumentException if the descriptor is invalid.
	 */
	Entity findEntity(String uid) throws IllegalArgumentException;

	/**
	 * Returns the GID registered for the given element.
	 * @param idProvider the element.
	 * @return the GID, or {@code null} if none is registered.
	 */
	UUID getGid(IDProvider idProvider);

	/**
	 * Reports the GID changes made by adaptGid for each entity. The two UUIDs in each pair are
	 * kept in the order defined by the implementation.
	 */
	interface GidAdaptationResult
	{
		Map<Entity, Pair<UUID, UUID>> changes();
		Pair<UUID, UUID> change(Entity entity);
		boolean isEmpty();
		int size();
	}
}
