package de.galbevo.firstspirit.access.feature;

import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.or.schema.Entity;

import java.io.Serializable;
import java.util.UUID;

/**
 * Information class that references an entity by its entity type and gid.
 * <br><br>
 * NOTE: This class does not check the content (will not validate the output).
 *
 */
public class EntityIdentifier implements Serializable, Comparable<EntityIdentifier> {

	private static final long serialVersionUID = 2;

	private final String _entityType;
	private final UUID _uuid;

	/**
	 * Erzeugt eine Beschreibung für die uebergebene Entity.
	 *
	 * @param entity Entity zu der die Information extrahiert werden soll.
	 * @throws IllegalArgumentException wenn die Entity keine gid besitzt
	 */
	public EntityIdentifier(final Entity entity) {
		_entityType = entity.getEntityType().getName();
		// The gid is checked after it is read, so the message can name the entity. This
		// constructor never produces an instance with a null gid.
		_uuid = entity.getGid();
		if (_uuid == null) {
			throw new IllegalArgumentException("Entity " + entity.getEntityType() + " [" + ContentUtil.getTechnicalId(entity) + "] has no gid.");
		}
	}

	/**
	 * Erzeugt eine Beschreibung für ein Element aus Entity-Typ und gid.
	 *
	 * @param entityType entity type
	 * @param uuid       entity gid
	 */
	public EntityIdentifier(final String entityType, final UUID uuid) {
		// No null check here. A null type or uuid makes hashCode, equals and compareTo throw
		// NullPointerException.
		_entityType = entityType;
		_uuid = uuid;
	}

	/**
	 * Liefert den Typ des referenzierten Elements.
	 *
	 * @return Typ des Elements.
	 */
	public String getEntityType() {
		return _entityType;
	}

	/**
	 * Liefert den UUID des referenzierten Elements.
	 *
	 * @return UUID des Elements.
	 */
	public UUID getGid() {
		return _uuid;
	}

	/**
	 * Berechnet einen Hashcode für diese Instanz. Alle Attribute fließen dabei in die Berechnung ein.
	 *
	 * @return Hash-Code für diese Instanz
	 */
	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal instances always share a hash code.
		return _entityType.hashCode() ^ _uuid.hashCode();
	}

	/**
	 * Vergleicht diese Instanz mit einem andere Objekt. Es wird nur dann true geliefert, wenn das andere Objekt ebenfalls ein
	 * EntityIdentifier-Objekt ist und es denselben Entitytype und UUID besitzt wie dieses
	 * Objekt.
	 *
	 * @return true, falls Entitytype und UUID übereinstimmen
	 */
	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof EntityIdentifier) {
			final EntityIdentifier ei = (EntityIdentifier) obj;
			return _entityType.equals(ei.getEntityType()) && _uuid.equals(ei.getGid());
		}
		return false;
	}

	/**
	 * Compares this object with the specified object by gid.
	 */
	@Override
	public int compareTo(final EntityIdentifier identifier) {
		// Orders by gid alone. Identifiers of different entity types that share a gid compare as
		// 0, while equals returns false.
		return _uuid.compareTo(identifier.getGid());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return getClass().getSimpleName() + "(entityType=" + _entityType + ", uuid=" + _uuid + ')';
	}
}
