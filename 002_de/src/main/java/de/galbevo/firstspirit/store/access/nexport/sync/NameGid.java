/*
 * Identifier built from a type and a name. The first constructor derives a name-based UUID from
 * the UTF-8 bytes of type, '-' and name, so type "x" and name "y" always give the same UUID. The
 * second keeps a UUID read back from an export. Both set every field before calling initializeIds.
 */
package de.galbevo.firstspirit.store.access.nexport.sync;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class NameGid extends AbstractGid {

	public static final String ENCODING = "UTF-8";
	public static final char TYPE_SEPARATOR = '-';

	private final String _name;
	private final String _type;
	private final UUID _uuid;

	public NameGid(String type, String name) {
		try {
			_type = type;
			_name = name;
			_uuid = UUID.nameUUIDFromBytes((type + TYPE_SEPARATOR + name).getBytes(ENCODING));
			initializeIds();
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public NameGid(String type, String name, UUID uuid) {
		_name = name;
		_type = type;
		_uuid = uuid;
		initializeIds();
	}

	@Override
	public UUID getUUID() {
		return _uuid;
	}

	public String getType() {
		return _type;
	}

	public String getName() {
		return _name;
	}
}
