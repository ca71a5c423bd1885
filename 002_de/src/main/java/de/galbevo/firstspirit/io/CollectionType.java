package de.galbevo.firstspirit.io;

import de.galbevo.firstspirit.access.store.IDProvider;

import java.util.Collection;

/**
 * The supported collection types.
 */
public enum CollectionType {

	ID_PROVIDER( IDProvider.class );

	public static final int DATA_START_INDEX = 2;

	final Class<?> _elementClass;

	CollectionType( final Class<?> elementClass) {
		_elementClass = elementClass;
	}

	public Class<?> getElementClass() {
		return _elementClass;
	}

	/**
	 * Get the specialized collection type of a transferable collection.
	 * @param collection the collection to find out its type
	 * @return the collection type, which is the same for all elements, and an empty collection is treated as a non-specialized, null is returned if the specialization is inconsistent
	 */
	static CollectionType get(final Collection<?> collection) {
		// The first non-null element fixes the type. A later element of another type gives null.
		// Elements of no type are ignored after that. [null, provider, "x"] gives ID_PROVIDER,
		// ["x", provider] gives null, and an empty collection gives null.
		CollectionType foundType = null;
		boolean foundClass = false;
		CollectionType type;
		for (final Object object : collection) {
			type = getCollectionType(object);
			if (foundType != type) {
				if (foundType == null && !foundClass) {
					foundType = type;
				} else if (type != null) {
					return null;
				}
			}
			if (object != null && !foundClass) {
				foundClass = true;
			}
		}
		return foundType;
	}

	/**
	 * Get the typed collection class of the object class.
	 * @param object the object to get its class
	 * @return the typed collection class, <code>null</code> if object is <code>null</code> or no transferable collection for the object class exists
	 */
	static CollectionType getCollectionType(final Object object) {
		if (object == null) {
			return null;
		} else {
			for (CollectionType type : CollectionType.values()) {
				// The first constant in declaration order whose element class matches wins.
				if (type.getElementClass().isAssignableFrom(object.getClass())) {
					return type;
				}
			}
			return null;
		}
	}
}
