/*
 * Hands out file handles for generated output, routing paths that start with the database prefix
 * to DbFileHandle and all others to a DefaultFileHandleFactory rooted at the given directory. Each
 * DbFileHandle calls back into save. Save looks up the row by its composite key, creates the row
 * if absent, writes the bytes and timestamp and commits the session.
 */
package de.galbevo.firstspirit.generate.inline;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.generate.DefaultFileHandleFactory;
import de.galbevo.firstspirit.generate.FileHandleFactory;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.or.Session;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.KeyValue;
import de.galbevo.or.schema.SimpleAttribute;

import java.io.IOException;

/**
 * Database file handle factory.
 * 
 */
public final class DbFileHandleFactory implements FileHandleFactory {

	private final Session _session;
	private EntityType _entityType;
	private final int INDEX_ID;
	private final int INDEX_CP_ID;
	private final int INDEX_CHANNEL;
	private final int INDEX_LANGUAGE;
	private DefaultFileHandleFactory _fileHandleFactory;


	/**
	 * Constructs a database file handle factory.
	 * 
	 * @param session database session
	 * @param entityType entity type
	 * @param path path for file handles outside the database
	 */
	public DbFileHandleFactory(final Session session, final EntityType entityType, final String path) {
		_session = session;
		_entityType = entityType;
		_fileHandleFactory = new DefaultFileHandleFactory(path);
		// Records where each of the four key columns sits in the entity's key; a key ordered
		// channel, uid, language, cp_id gives INDEX_CHANNEL 0, INDEX_ID 1, INDEX_LANGUAGE 2 and
		// INDEX_CP_ID 3. A column absent from the key keeps index 0.
		int i = 0;
		final int[] index = new int[4];
		for (final SimpleAttribute attribute : _entityType.getKey().getAttributes()) {
			// An unknown key column stops construction only when assertions are enabled; otherwise
			// it is skipped but still advances the position.
			if ("uid".equals(attribute.getName()))
				index[0] = i;
			else if ("cp_id".equals(attribute.getName()))
				index[1] = i;
			else if ("channel".equals(attribute.getName()))
				index[2] = i;
			else if ("language".equals(attribute.getName()))
				index[3] = i;
			else
				assert false : "invalid key attribute :" + attribute.getName();
			i ++;
		}
		INDEX_ID = index[0];
		INDEX_CP_ID = index[1];
		INDEX_CHANNEL = index[2];
		INDEX_LANGUAGE = index[3];
	}



	/*
	 * interface FileHandleFactory
	 */



	public FileHandle getFileHandle(final String path, final IDProvider storeElement) throws IOException {
		// For example "#db/home/html/EN/42" becomes a database handle for "home/html/EN/42".
		if (!path.startsWith(DbUrlCreator.PATH_PREFIX))
			return _fileHandleFactory.getFileHandle(path, storeElement);
		return new DbFileHandle(this, path.substring(DbUrlCreator.PATH_PREFIX.length()));
	}



	/*
	 * helper methods
	 */



	/**
	 * Stores a file handle in the database.
	 * 
	 * @param fileHandle the file handle for storing
	 */
	void save(final DbFileHandle fileHandle) {
		final KeyValue key = createKey(fileHandle);
		Entity entity = _session.find(key);
		// Key columns are filled only for a new row; an existing row keeps them and only has its
		// value and time overwritten.
		if (entity == null) {
			entity = _session.createEntity(_entityType.getName());
			entity.put("uid", fileHandle.getUid());
			entity.put("cp_id", fileHandle.getContentId());
			entity.put("channel", fileHandle.getTemplateSet());
			entity.put("language", fileHandle.getLanguage());
		}
		entity.put("value", fileHandle.getData());
		entity.setValue("time", fileHandle.getLastModified());
		// Every save commits at once, so each written file becomes its own committed change.
		_session.commit();
	}

	private KeyValue createKey(final DbFileHandle fileHandle) {
		// Values go into the positions found by the constructor, so the key matches the order of
		// the entity type's key attributes.
		final Object[] values = new Object[4];
		values[INDEX_ID] = fileHandle.getUid();
		values[INDEX_CP_ID] = fileHandle.getContentId();
		values[INDEX_CHANNEL] = fileHandle.getTemplateSet();
		values[INDEX_LANGUAGE] = fileHandle.getLanguage();
		return new KeyValue(_entityType.getName(), values);
	}

}
