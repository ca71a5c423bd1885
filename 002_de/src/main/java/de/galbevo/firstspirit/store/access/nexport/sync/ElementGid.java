/*
 * Global id over a UUID fixed at construction.
 */
package de.galbevo.firstspirit.store.access.nexport.sync;

import java.util.UUID;

public class ElementGid extends AbstractGid {

	public static String USE_NAME_BASED_GID = "useNameBasedGid";

	private final UUID _uuid;

	public ElementGid(final UUID uuid) {
		_uuid = uuid;

		// Runs after _uuid is assigned because it reads getUUID.
		initializeIds();
	}

	@Override
	public UUID getUUID() {
		return _uuid;
	}
}
