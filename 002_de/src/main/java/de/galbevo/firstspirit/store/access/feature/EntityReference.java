package de.galbevo.firstspirit.store.access.feature;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.or.EntityInfo;
import de.galbevo.or.impl.schema.EntityInfoImpl;

import java.io.Serializable;
import java.util.NoSuchElementException;
import java.util.UUID;

/**
 * Reference to an entity of a schema.
 *
 */
public class EntityReference implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Reference to the schema element containing the entity.
	 */
	private final ElementReference _schema;

	/**
	 * ID of the entity.
	 */
	private final long _id;

	/**
	 * UUID of the entity.
	 */
	private final UUID _uuid;

	/**
	 * UID of the entity type.
	 */
	private final String _entityType;

	/**
	 * Creates a new instance.
	 *
	 * @param schema the referenced {@link de.galbevo.or.schema.Schema}
	 * @param id the ID of the entity
	 * @param uuid the UUID of the entity
	 * @param entityType the UID of the entity type
	 */
	public EntityReference(final ElementReference schema, final long id, final String uuid, final String entityType) {
		_schema = schema;
		_id = id;
		// A string not in UUID form throws IllegalArgumentException, and a null uuid throws as
		// well.
		_uuid = UUID.fromString(uuid);
		_entityType = entityType;
	}

	/**
	 * Returns the schema.
	 *
	 * @return the schema
	 */
	public ElementReference getSchema() {
		return _schema;
	}

	/**
	 * Returns the ID.
	 *
	 * @return the ID or {@code -1} if identification by UUID is necessary
	 */
	public long getId() {
		return _id;
	}

	/**
	 * Returns the UUID.
	 *
	 * @return the UUID
	 */
	public UUID getGid() {
		return _uuid;
	}

	/**
	 * Returns the entity type UID.
	 *
	 * @return the entity type UID
	 */
	public String getEntityType() {
		return _entityType;
	}

	/**
	 * The schema reference must carry a UID, otherwise NoSuchElementException is thrown.
	 */
	EntityInfo toEntityInfo() throws NoSuchElementException {
		final String uid = _schema.getUid();
		if (uid == null) {
			throw new NoSuchElementException("No schema UID for 'id=" + _schema.getId() + ", class=" + _schema.getElementClass() + "'!");
		}
		return new EntityInfoImpl(_schema.getId(), uid, _entityType, _id, -1, -1, -1);
	}

	@Override
	public int hashCode() {
		// Identity is the UUID plus the ID. Schema and entity type are not compared, and equals
		// and hashCode must stay consistent.
		return HashCodeBuilder.hash(HashCodeBuilder.hash(17, _uuid), _id);
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof EntityReference) {
			final EntityReference ref = (EntityReference) obj;
			return _uuid.equals(ref.getGid()) && _id == ref.getId();
		}
		return false;
	}

	/**
	 * Seven columns: entity id, UUID, entity type, schema id, schema project ID, schema uid and
	 * schema class simple name. Missing schema values become "", but a null entity type stays
	 * null.
	 */
	String[] toStringArray() {
		final String[] result = new String[7];
		result[0] = String.valueOf(_id);
		result[1] = _uuid.toString();
		result[2] = _entityType;
		result[3] = String.valueOf(_schema.getId());
		if (_schema.getProjectId() != null) {
			result[4] = _schema.getProjectId().toString();
		} else {
			result[4] = "";
		}
		if (_schema.getUid() != null) {
			result[5] = _schema.getUid();
		} else {
			result[5] = "";
		}
		if (_schema.getElementClass() != null) {
			result[6] = _schema.getElementClass().getSimpleName();
		} else {
			result[6] = "";
		}
		return result;
	}
}
