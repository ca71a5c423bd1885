package de.galbevo.firstspirit.store.access.feature;

/**
 * Map to convert an UUID to the FirstSpirit ID.
 *
 *
 */
public interface EntityIdMap {
	/**
	 * Returns the FirstSpirit ID for the specified UUID.
	 *
	 * @param uuid the UUID
	 * @return the FirstSpirit ID or {@code null} if not found
	 */
	Long getFsId(String uuid);
}
