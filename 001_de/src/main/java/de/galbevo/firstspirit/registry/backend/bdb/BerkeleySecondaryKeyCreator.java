package de.galbevo.firstspirit.registry.backend.bdb;

import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.SecondaryDatabase;
import com.sleepycat.je.SecondaryKeyCreator;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.registry.Key;
import de.galbevo.firstspirit.registry.RegistryException;
import de.galbevo.firstspirit.registry.ValueMap;
import de.galbevo.storage.bdb.BerkeleyDbException;

/**
 * Erzeugt den Secondary-Key für einen Datensatz der Registry anhand des üblichen Werte-Bundles.
 *
 */
public class BerkeleySecondaryKeyCreator implements SecondaryKeyCreator {

	private static final Class<?> LOGGER= BerkeleySecondaryKeyCreator.class;

	private final BerkeleyRegistry _registry;
	private final Key<?> _primaryKey;
	private final Key<?> _key;
	private final boolean _strictKeyCheck;

	/**
	 * Erzeugt eine Instanz des BerkeleySecondaryKey-Creators für einen bestimmten Secondary-Key einer Registry.
	 *
	 * @param registry Die Registry, für die der Creator aufgerufen wird.
	 * @param primaryKey Der Primäre-Key.
	 * @param keyDbParam Die Daten der verwendeten Secondary-Key-DB.
	 * @param strictKeyCheck Bei <code>true</code> wird bei fehlendem bzw. nicht passendem Schlüssel (nicht zum Typ des Secondary-Key passend)
	 *                       eine Exception geworfen und die Bearbeitung abgebrochen. Bei <code>false</code> wird der Datensatz übersprungen und ignoriert.
	 */
	BerkeleySecondaryKeyCreator(final BerkeleyRegistry registry, final Key<?> primaryKey, final BerkeleyKeyDbParam keyDbParam, final boolean strictKeyCheck) {
		_registry= registry;
		_primaryKey= primaryKey;
		_key= keyDbParam.getKey();
		_strictKeyCheck= strictKeyCheck;
	}

	@Override
	public boolean createSecondaryKey(final SecondaryDatabase secondaryDatabase, final DatabaseEntry key, final DatabaseEntry data, final DatabaseEntry result) throws DatabaseException {
		try {
			final long id= BerkeleyBindingUtil.bytesToLong(key.getData());
			final ValueMap<?> valueMap= BerkeleyBindingUtil.loadValueMap(_registry, _primaryKey, id, data.getData());
			final Object obj= valueMap.get(_key.getName());
			// A null value is skipped silently only in non-strict mode; in strict mode it goes on
			// to the type check below and fails there.
			if (obj == null && !_strictKeyCheck) {
				return false;
			}
			if(_key.getType().isInstance(obj)) {
				result.setData(BerkeleyBindingUtil.keyToBytes(_key, obj));
				return true;
			}
			final StringBuilder sb= new StringBuilder();
			sb.append("Key type mismatch for: ");
			sb.append(_key.getName()).append('=').append(obj);
			sb.append(", (").append(valueMap.getPrimaryKey().getName()).append('=').append(valueMap.getPrimaryKeyValue()).append(')');
			if (obj != null) {
				sb.append(", expected type '").append(_key.getType().getSimpleName()).append("', but is '").append(obj.getClass().getSimpleName()).append('\'');
			}
			else {
				sb.append(", expected type '").append(_key.getType().getSimpleName()).append("', but value is null");
			}
			if(_strictKeyCheck) {
				throw new BerkeleyDbException(sb.toString());
			}
			Logging.logWarning(sb.toString(), LOGGER);
			return false;
		} catch(RegistryException e) {
			if(e.getCause() instanceof DatabaseException) {
				throw (DatabaseException)e.getCause();
			}
			throw new IllegalStateException("Error creating secondary key - " + e, e);
		}
	}
}
