/*
 * Describes one index of a registry database (database name, key, and whether it is the primary
 * index) and stores that description in a Properties object under "<dbName>.<keyName>.primary" and
 * "<dbName>.<keyName>.type". The Properties constructor reads back what write stores, and remove
 * deletes both entries.
 */
package de.galbevo.firstspirit.registry.backend.bdb;

import de.galbevo.firstspirit.registry.Key;
import de.galbevo.firstspirit.registry.RegistryUtil;
import de.galbevo.firstspirit.registry.key.CompositeKey;

import java.util.Properties;

/**
 * Zusammenfassende Parameter der Index für einen Registry-Eintrag, z. B.: der Key.
 */
class BerkeleyKeyDbParam {

	private static final String PRIMARY_PROPERTY_KEY= "primary";
	private static final String TYPE_PROPERTY_KEY= "type";

	private final String _dbName;
	private final Key<?> _key;
	private final boolean _primary;

	/**
	 * The type entry is required and its absence throws IllegalStateException. The primary flag is
	 * true only when its entry is exactly "1", so a missing flag yields a secondary index.
	 */
	BerkeleyKeyDbParam(final String dbName, final String keyName, final Properties properties) {
		_dbName= dbName;
		final String keyType= properties.getProperty(dbName + '.' + keyName + '.' + TYPE_PROPERTY_KEY);
		if (keyType == null) {
			throw new IllegalStateException("Key type missing: " + dbName + '.' + keyName);
		}
		_key= RegistryUtil.stringToKey(keyName, keyType.trim());
		_primary= "1".equals(properties.getProperty(dbName + '.' + keyName + '.' + PRIMARY_PROPERTY_KEY));
	}

	BerkeleyKeyDbParam(final String dbName, final Key<?> key, final boolean primary) {
		_dbName= dbName;
		_key= key;
		_primary= primary;
	}

	public String getDbName() {
		return _dbName;
	}

	public Key<?> getKey() {
		return _key;
	}

	public boolean isPrimary() {
		return _primary;
	}

	private boolean isCompositeKey() {
		return _key instanceof CompositeKey;
	}

	void write(final Properties properties) {
		// Written as "1" or "0", matching the "1" test in the Properties constructor.
		properties.setProperty(_dbName + '.' + _key.getName() + '.' + PRIMARY_PROPERTY_KEY, _primary ? "1" : "0");
		if (isCompositeKey()) {
			// Composite keys store the list of their part types, and other keys store their single
			// type; both are rendered as text by RegistryUtil and parsed again by stringToKey.
			properties.setProperty(_dbName + '.' + _key.getName() + '.' + TYPE_PROPERTY_KEY, RegistryUtil.typesToString(((CompositeKey)_key).getTypes()));
		} else {
			properties.setProperty(_dbName + '.' + _key.getName() + '.' + TYPE_PROPERTY_KEY, RegistryUtil.typesToString(_key.getType()));
		}
	}

	void remove(final Properties properties) {
		properties.remove(_dbName + '.' + _key.getName() + '.' + PRIMARY_PROPERTY_KEY);
		properties.remove(_dbName + '.' + _key.getName() + '.' + TYPE_PROPERTY_KEY);
	}
}
