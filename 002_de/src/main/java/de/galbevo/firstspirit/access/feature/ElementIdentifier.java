package de.galbevo.firstspirit.access.feature;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.store.access.StoreElements;

import java.io.Serializable;

/**
 * Informationsklasse, welche ein {@link de.galbevo.firstspirit.access.store.IDProvider} über ID, Store-Typ und Revision
 * referenziert, zusätzlich mit UID, UidType und Klasse des Elements.
 *
 * This class is not thread safe.
 *
 */
public class ElementIdentifier implements Serializable {
	private static final long serialVersionUID = 1;

	private final long _id;
	private final long _revisionId;
	private final Store.Type _storeType;

	/**
	 * UID, UID type and class are mutable and play no part in equals or hashCode. Updating them
	 * therefore keeps an instance findable in hashed collections.
	 */
	private IDProvider.UidType _uidType;

	/**
	 * UID des Elements, bzw. dessen Name, wenn es keine UID besitzt.
	 */
	private String _uid;
	private Class<? extends IDProvider> _class;

	/**
	 * Erzeugt eine Beschreibung für den uebergebenen IDProvider.
	 *
	 * @param element IDProvider-Objekt zu dem die Information extrahiert werden sollen
	 */
	public ElementIdentifier(final IDProvider element) {
		// Only id, store type and revision are final, and these three define identity.
		_id = element.getId();
		_revisionId = StoreElements.getRevisionId(element);
		_storeType = element.getStore().getType();

		// Fills UID, UID type and class from the element. The same method can refresh them later.
		update(element);
	}

	/**
	 * Erzeugt eine Beschreibung für ein Element ohne UID, UidType und Klasse.
	 *
	 * @param storeType Store-Typ des Elements
	 * @param nodeId    ID des Elements
	 * @param revision  Revision des Elements
	 */
	public ElementIdentifier(final Store.Type storeType, final Long nodeId, final Long revision) {
		// Unboxing throws NullPointerException if nodeId or revision is null. These three fields
		// are always left null here.
		_id = nodeId;
		_revisionId = revision;
		_storeType = storeType;
		_uid = null;
		_uidType = null;
		_class = null;
	}

	/**
	 * Liefert die ID des referenzierten Elements.
	 *
	 * @return ID des Elements
	 */
	public long getId() {
		return _id;
	}

	/**
	 * Liefert den UidType des referenzierten Elements.
	 *
	 * @return UidType des Elements.
	 */
	public IDProvider.UidType getUidType() {
		return _uidType;
	}

	public void setUidType(final IDProvider.UidType uidType) {
		_uidType = uidType;
	}

	/**
	 * Liefert den Typ des Stores des referenzierten Elements.
	 *
	 * @return Referenzierter Store-Typ
	 */
	public Store.Type getStoreType() {
		return _storeType;
	}

	/**
	 * Liefert die UID des Elements, bzw. dessen Name, wenn es keine UID besitzt.
	 *
	 * @return UID des Elements
	 */
	public String getUid() {
		return _uid;
	}

	public void setUid(final String uid) {
		_uid = uid;
	}

	/**
	 * Liefert die Revision des referenzierten Elements.
	 *
	 * @return Revision des Elements
	 */
	public long getRevisionId() {
		return _revisionId;
	}

	/**
	 * Liefert die Klasse der referenzierten IDProvider-Instanz.
	 *
	 * @return Klasse des referenzierten Elements
	 */
	public Class<? extends IDProvider> getElementClass() {
		return _class;
	}

	public void setElementClass(final Class<? extends IDProvider> clazz) {
		_class = clazz;
	}

	/**
	 * Berechnet einen Hashcode für diese Instanz aus ID, Store-Typ und Revision.
	 *
	 * @return Hash-Code für diese Instanz
	 */
	@Override
	public int hashCode() {
		// Each long is folded to an int the same way Long.hashCode does, then XORed with the store
		// type hash. For example, id 5 and revision 3 fold to 5 ^ 3 = 6 before the store type is
		// mixed in.
		return (int) (_id ^ (_id >>> 32)) ^ _storeType.hashCode() ^ (int) (_revisionId ^ (_revisionId >>> 32));
	}

	/**
	 * Vergleicht diese Instanz mit einem andere Objekt. Es wird nur dann true geliefert, wenn das andere Objekt ebenfalls ein
	 * ElementIdentifier-Objekt ist und es dieselbe Element-ID, der gleiche Store-Typ und dieselbe Revision definiert wie dieses
	 * Objekt.
	 *
	 * @return true, falls ID, Store-Typ und Revision übereinstimmen
	 */
	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof ElementIdentifier) {
			final ElementIdentifier ei = (ElementIdentifier) obj;
			// The store type must be non-null. Otherwise this method and hashCode throw
			// NullPointerException.
			return (_id == ei.getId()) && _storeType.equals(ei.getStoreType()) && _revisionId == ei.getRevisionId();
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + "id=" + _id + ", storeType=" + _storeType + ", " + "uidType=" + _uidType + ", uid=" + _uid + ", "
				+ "class=" + _class + ", revisionId=" + _revisionId + ')';
	}

	public void update(final IDProvider element) {
		// Without a UID, the name is stored as the UID and uidType is cleared to null. A null
		// uidType therefore marks a name.
		if (element.hasUid()) {
			_uid = element.getUid();
			_uidType = element.getUidType();
		}
		else {
			_uid = element.getName();
			_uidType = null;
		}

		//noinspection unchecked
		_class = (Class<? extends IDProvider>) element.getClass();
	}
}
