/*
 * Keeps a persistent mapping between generated URL paths and the nodes they belong to. The mapping
 * lives in one registry namespace with three path databases (site-store pages, media-store items
 * and folders) and one table mapping entities to page references. Reads go through getValues,
 * getFirstValue or batched registry calls, and URL_DB_TYPE.toEntry turns each stored row back into
 * a typed key. Each row is wrapped in a PathEntry that edits its value map in place: setPath moves
 * the previous path into a bounded history, and the map is then persisted through setValue or
 * save, which stamp the change date. Most registry failures are rethrown as IllegalStateException,
 * but deletPath only logs them and returns false.
 */
package de.galbevo.firstspirit.generate.path;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.NullSafe;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.PageParams;
import de.galbevo.firstspirit.access.store.sitestore.Content2Params;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.common.FilteredIterator;
import de.galbevo.firstspirit.manager.RegistryManager;
import de.galbevo.firstspirit.registry.Key;
import de.galbevo.firstspirit.registry.RegistryException;
import de.galbevo.firstspirit.registry.RegistryOperation;
import de.galbevo.firstspirit.registry.ValueMap;
import de.galbevo.firstspirit.registry.key.AbstractKey;
import de.galbevo.firstspirit.registry.key.BooleanKey;
import de.galbevo.firstspirit.registry.key.CompositeKey;
import de.galbevo.firstspirit.registry.key.CompositeValue;
import de.galbevo.firstspirit.registry.key.LongKey;
import de.galbevo.firstspirit.registry.key.StringKey;
import de.galbevo.firstspirit.registry.operation.GetValues;
import de.galbevo.firstspirit.registry.operation.SetValue;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.TemporalIdentifier;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class UrlRegistry
{
	/**
	 * Minimum number of history entries kept. updateHistory trims only once the list is longer
	 * than this.
	 */
	private static final int MAX_HISTORY_LEN = 10;
	/**
	 * One day in milliseconds (24 * 3600 * 1000 = 86,400,000). Once the history is longer than
	 * MAX_HISTORY_LEN, entries older than this relative to the latest change may be dropped.
	 */
	private static final long KEEP_HISTORY_RANGE = 24 * 3600 * 1000L;

	/**
	 * Namespace shared by every database this class reads and writes.
	 */
	public static final String NAMESPACE = "pathRegistry";
	public static final String ELEMENT_KEY_NAME = "key";
	public static final String FS_ID_KEY_NAME = "fsId";
	static final String KEY_NAME_URL = "url";
	static final String KEY_NAME_HAS_ALT_URLS = "hasAltUrls";
	static final String KEY_NAME_ALT_URLS = "altUrls";
	private static final String KEY_NAME_ENTITY_SECONDARY = "entity";
	private static final String KEY_NAME_MANUAL = "manual";
	private static final String KEY_NAME_HISTORY = "history";
	private static final String KEY_NAME_CHANGEDATE = "changedate";
	public static final String SS_DB_NAME = "ssUrls";
	public static final String MS_DB_NAME = "msUrls";
	public static final String FOLDER_DB_NAME = "folderUrls";
	public static final String ENTITY_URL_MAPPING_DB_NAME = "url_to_entity";
	private static final String KEY_NAME_REVISION = "rev";

	@Deprecated
	static final String ENTITY_DB_NAME = "entity";

	/**
	 * Primary key of site-store rows. EntityReferenceIterator rebuilds a value of this layout from
	 * an entity mapping row to look up a page's path.
	 */
	public static final CompositeKey SS_ELEMENT_KEY = new CompositeKey( ELEMENT_KEY_NAME,
			Long.class /* node id */, Long.class /* template set id */, String.class /* language abbreviation */, String.class /* page params suffix */);

	/**
	 * Primary key of media-store rows: one Long followed by two Strings.
	 */
	public static final CompositeKey MS_ELEMENT_KEY = new CompositeKey( ELEMENT_KEY_NAME,
			Long.class, String.class, String.class);

	/**
	 * Primary key of folder rows: two Longs followed by a String.
	 */
	public static final CompositeKey FOLDER_ELEMENT_KEY = new CompositeKey( ELEMENT_KEY_NAME,
			Long.class, Long.class, String.class );

	/**
	 * Secondary lookup on the stored path. getEntries, lookupContentPath and hasEntries use it to
	 * find rows by url.
	 */
	static final StringKey URL_KEY = new StringKey( KEY_NAME_URL );
	static final BooleanKey MANUAL_KEY = new BooleanKey( KEY_NAME_MANUAL );
	/**
	 * Node id column. getUrls and getStoredEntries fetch all rows of one node through it, and
	 * getPathEntryNotNull seeds it on new entries.
	 */
	static final LongKey FS_ID_KEY = new LongKey( FS_ID_KEY_NAME );
	/**
	 * Flag column kept by PathEntry, so getAltUrlSSNodeEntries can select rows with alternative
	 * URLs without reading the lists themselves.
	 */
	static final BooleanKey ALT_URLS_KEY = new BooleanKey( KEY_NAME_HAS_ALT_URLS );

	/**
	 * Primary key of the entity mapping: one row per entity, page reference, template set and
	 * language. An entity shown on several pages therefore gets several rows.
	 * EntityReferenceIterator reads components 2 to 4.
	 */
	public static final CompositeKey ENTITY_KEY = new CompositeKey( ELEMENT_KEY_NAME,
			Long.class/* schemaId */, Long.class/* entityId*/, Long.class/* pageRef.Id*/, Long.class /* template set id*/,
			String.class /* language abbreviation */);

	/**
	 * Holds only the schema and entity id, so getEntityReferences can find every mapping row for
	 * an entity whatever the page.
	 */
	public static final CompositeKey ENTITY_SECONDARY_KEY = new CompositeKey( KEY_NAME_ENTITY_SECONDARY,
			Long.class/* schemaId */, Long.class/* entityId*/ );

	private final RegistryManager _registryManager;
	private final long _projectId;
	private final long _sessionId;

	/**
	 * The three path databases. The order of values() fixes the order of per-database results in
	 * getEntries and getStoredEntries, and each constant turns a stored row's primary key back
	 * into its matching key type.
	 */
	enum URL_DB_TYPE
	{
		SITESTORE( SS_DB_NAME)
		{
			@Override
			public IDProviderKey toEntry( final ValueMap<?> valueMap )
			{
				return new SSNodeKey( (CompositeValue)valueMap.getPrimaryKeyValue() );
			}
		},
		MEDIASTORE( MS_DB_NAME)
		{
			@Override
			public IDProviderKey toEntry( final ValueMap<?> valueMap )
			{
				return new MSNodeKey( (CompositeValue)valueMap.getPrimaryKeyValue() );
			}
		},
		FOLDER( FOLDER_DB_NAME )
		{
			@Override
			public IDProviderKey toEntry( final ValueMap<?> valueMap )
			{
				return new FolderKey( (CompositeValue)valueMap.getPrimaryKeyValue() );
			}
		};

		private final String _dbName;

		private URL_DB_TYPE( final String dbName )
		{
			_dbName = dbName;
		}

		public String getDbName()
		{
			return _dbName;
		}


		/**
		 * Builds the typed key from the row's primary key. The cast in each constant requires that
		 * key to be a CompositeValue.
		 */
		public abstract IDProviderKey toEntry( final ValueMap<?> valueMap );
	}

	/**
	 * Every registry call gets the project id. The session id goes only to batched calls, writes
	 * and removals; single reads and counts use the project id alone.
	 */
	public UrlRegistry( final RegistryManager registryManager, final long projectId, final long sessionId )
	{
		_registryManager = registryManager;
		_projectId = projectId;
		_sessionId = sessionId;
	}

	/**
	 * Selects site-store rows by their manual flag. Rows whose path was cleared lose the flag as
	 * well (see PathEntry.setPath).
	 */
	public List<SSNodeKey> getSSNodeEntries( final boolean manual )
	{
		return toEntries( getValues( SS_DB_NAME, MANUAL_KEY, manual ), URL_DB_TYPE.SITESTORE, SSNodeKey.class );
	}

	public List<SSNodeKey> getAltUrlSSNodeEntries()
	{
		// Relies on PathEntry keeping the hasAltUrls flag in step with the stored list.
		return toEntries( getValues( SS_DB_NAME, ALT_URLS_KEY, true ), URL_DB_TYPE.SITESTORE, SSNodeKey.class );
	}

	public List<MSNodeKey> getMSNodeEntries( final boolean manual )
	{
		return toEntries( getValues( MS_DB_NAME, MANUAL_KEY, manual ), URL_DB_TYPE.MEDIASTORE, MSNodeKey.class );
	}

	/**
	 * Returns null when the node has no row. It also returns null when the row has no altUrls
	 * list, which _setAlternativePathes removes when empty. Unlike PathEntry.getAlternativePathes,
	 * the result is not wrapped in an unmodifiable view.
	 */
	public List<String> getAlternativeUrls( final SSNodeKey node )
	{
		final ValueMap<?> value = getFirstValue( SS_DB_NAME, SS_ELEMENT_KEY, node.getKeyValue() );
		if ( value != null )
		{
			return (List<String>) value.get( KEY_NAME_ALT_URLS );
		}
		return null;
	}

	/**
	 * Folder paths set through this overload are always flagged manual, and that flag is what
	 * getFolderEntries queries.
	 */
	public void setPath( final FolderKey node, final String path )
	{
		setPath( node, path, true );
	}

	public List<FolderKey> getFolderEntries( )
	{
		// Lists only folders whose path is flagged manual.
		return toEntries( getValues( FOLDER_DB_NAME, MANUAL_KEY, true ), URL_DB_TYPE.FOLDER, FolderKey.class );
	}

	public String getPath( final IDProviderKey key )
	{
		final PathEntry entry = getPathEntry( key );
		if ( entry != null )
		{
			return entry.getPath();
		}
		return null;
	}

	/**
	 * Looks the row up by the key's own database, key definition and value, so one method serves
	 * all three key types. null means there is no row.
	 */
	public PathEntry getPathEntry( final IDProviderKey key )
	{
		final CompositeValue compositeValue = key.getKeyValue();
		final String dbName = key.getDbName();
		final CompositeKey compositeKey = key.getKeyDefinition();
		final ValueMap<?> valueMap = getFirstValue( dbName, compositeKey, compositeValue );
		if ( valueMap == null )
		{
			return null;
		}
		return new PathEntry( valueMap );
	}

	/**
	 * same as {@link #getPathEntry(IDProviderKey)} but returns a empty, unsaved {@code PathEntry} if no url entry exists yet
	 */
	public PathEntry getPathEntryNotNull(final IDProviderKey key) {
		PathEntry entry = getPathEntry(key);
		if(entry == null) {
			// The new map is keyed like a stored row and carries the node id, so getUrls and
			// getStoredEntries find it once it is saved. Nothing is written here.
			final ValueMap<CompositeValue> valueMap = new ValueMap<CompositeValue>(key.getKeyDefinition(), key.getKeyValue());
			valueMap.put(FS_ID_KEY_NAME, key.getNodeId ());
			entry = new PathEntry(valueMap);
		}
		return entry;
	}

	/**
	 * sets the path of the node to the specified one.
	 * @param key id of the node/folder
	 * @param path the new path, can be {@code null} to reset the path
	 * @param manual {@code true} if the path was set manually by the user,
	 *               {@code false} if the path was automatically generated
	 * @see #setPath(IDProviderKey, String, long)
	 */
	void setPath( final IDProviderKey key, final String path, final boolean manual )
	{
		// Uses the current wall-clock time as the change date.
		setPath( key, path, manual, System.currentTimeMillis() );
	}

	/**
	 * sets the path of the node to the specified one.
	 * @param key id of the node/folder
	 * @param path the new path, can be {@code null} to reset the path
	 * @param revisionDate the date stored as change date of the new path
	 * @see #setPath(IDProviderKey, String, boolean)
	 */
	void setPath( final IDProviderKey key, final String path, final long revisionDate )
	{
		// Paths set with an explicit revision date are always recorded as generated, not manual.
		setPath( key, path, false, revisionDate );
	}

	/**
	 * sets the path of the node to the specified one.
	 * @param key id of the node/folder
	 * @param path the new path, can be {@code null} to reset the path of an existing entry
	 * @param manual {@code true} if the path was set manually by the user,
	 *               {@code false} if the path was automatically generated
	 * @param revisionDate the date stored as change date of the new path
	 */
	private void setPath( final IDProviderKey key, final String path, final boolean manual, final long revisionDate )
	{
		// A null path only edits an existing row, so clearing a path that was never stored writes
		// nothing. A non-null path creates the row if needed.
		PathEntry entry = path == null ? getPathEntry( key ) : getPathEntryNotNull( key );
		if ( entry != null )
		{
			entry.setPath( path, manual );
			// Written even when PathEntry.setPath found no change, so the change date is still
			// refreshed.
			setValue( key.getDbName(), entry.getValueMap(), revisionDate );
		}
	}

	public List<IDProviderKey> getEntries( final String path )
	{
		// Batches one url lookup per database into a single registry call.
		final List<RegistryOperation<?>> ops = new ArrayList<RegistryOperation<?>>( );
		URL_DB_TYPE[] dbs = URL_DB_TYPE.values( );
		for ( URL_DB_TYPE db : dbs )
		{
			ops.add( new GetValues<String>( NAMESPACE, db.getDbName( ), URL_KEY, path ) );
		}

		final List<IDProviderKey> result = new ArrayList<IDProviderKey>( );
		try
		{
			List<?> opReults = _registryManager.call( _projectId, _sessionId, ops );
			Iterator<?> iterator = opReults.iterator( );
			// Results come back in the order of ops, so walking dbs again pairs each result list
			// with the database that produced it.
			for ( URL_DB_TYPE db : dbs )
			{
				List<ValueMap<?>> valueMaps = (List<ValueMap<?>>) iterator.next( );
				assert valueMaps != null;
				for ( ValueMap<?> valueMap : valueMaps )
				{
					result.add( db.toEntry( valueMap ) );
				}
			}
			return result;
		}
		catch ( RegistryException e )
		{
			throw new IllegalStateException( e );
		}
	}

	public SSNodeKey lookupContentPath( final String path )
	{
		// Searches the site store only. If several rows share the path, the first one the registry
		// returns wins.
		final GetValues<String> op = new GetValues<String>( UrlRegistry.NAMESPACE, URL_DB_TYPE.SITESTORE.getDbName(), URL_KEY, path );

		List<?> result;
		try
		{
			result = _registryManager.call( _projectId, _sessionId, Collections.<RegistryOperation<?>>singletonList( op ) );
			final List<ValueMap<?>> valueMaps = (List<ValueMap<?>>) result.get( 0 );
			if ( valueMaps.isEmpty( ) )
			{
				return null;
			}
			return (SSNodeKey) URL_DB_TYPE.SITESTORE.toEntry( valueMaps.get( 0 ) );
		}
		catch( RegistryException e )
		{
			throw new IllegalStateException( e );
		}
	}

	/**
	 * Pairs each site-store row of one node with its url. The query runs at once, so registry
	 * errors surface here, while rows are converted lazily as the iterator advances.
	 */
	public Iterator<Pair<SSNodeKey, String>> getUrls( final long sitestoreId )
	{
		final GetValues<Long> op = new GetValues<Long>( UrlRegistry.NAMESPACE, URL_DB_TYPE.SITESTORE.getDbName(), FS_ID_KEY, sitestoreId );

		List<?> result;
		try
		{
			result = _registryManager.call( _projectId, _sessionId, Collections.<RegistryOperation<?>>singletonList( op ) );
			final List<ValueMap<?>> valueMaps = (List<ValueMap<?>>) result.get( 0 );
			if ( valueMaps.isEmpty( ) )
			{
				return Collections.<Pair<SSNodeKey, String>>emptySet().iterator();
			}
			final Iterator<ValueMap<?>> iterator = valueMaps.iterator();
			return new Iterator<Pair<SSNodeKey, String>>()
			{
				@Override
				public boolean hasNext()
				{
					return iterator.hasNext();
				}

				@Override
				public Pair<SSNodeKey, String> next()
				{
					final ValueMap<?> valueMap = iterator.next();
					final SSNodeKey ssNodeKey = (SSNodeKey) URL_DB_TYPE.SITESTORE.toEntry(valueMap);
					// Null for a row whose path was cleared through setPath with null, since such
					// a row is still stored.
					final String url = (String) valueMap.get(URL_KEY.getName());
					return Pair.create(ssNodeKey, url);
				}

				@Override
				public void remove()
				{
					throw new UnsupportedOperationException();
				}
			};
		}
		catch( RegistryException e )
		{
			throw new IllegalStateException( e );
		}
	}

	/**
	 * Counts rows instead of fetching them. Checks the site store, then the media store, then
	 * folders, and stops at the first database with a match.
	 */
	public boolean hasEntries( final String path )
	{
		try
		{
			if ( _registryManager.getValueCount( _projectId, NAMESPACE, SS_DB_NAME, URL_KEY, path ) > 0 )
			{
				return true;
			}
			if ( _registryManager.getValueCount( _projectId, NAMESPACE, MS_DB_NAME, URL_KEY, path ) > 0 )
			{
				return true;
			}
			if ( _registryManager.getValueCount( _projectId, NAMESPACE, FOLDER_DB_NAME, URL_KEY, path ) > 0 )
			{
				return true;
			}
		}
		catch ( RegistryException e )
		{
			throw new IllegalStateException( "Error accessing url registry - " + e, e );
		}
		return false;
	}

	/**
	 * Collects the node's rows from all three databases, keyed by typed key. The entries wrap the
	 * fetched maps, so callers can edit them and pass them on to save.
	 */
	public Map<IDProviderKey, PathEntry> getStoredEntries( long fsId )
	{
		final HashMap<IDProviderKey, PathEntry> result = new HashMap<IDProviderKey, PathEntry>();
		try
		{
			for (URL_DB_TYPE db : URL_DB_TYPE.values())
			{
				List<ValueMap<?>> valueMaps;
				valueMaps = _registryManager.getValues( _projectId, UrlRegistry.NAMESPACE, db.getDbName(), FS_ID_KEY, fsId );
				for ( ValueMap<?> valueMap : valueMaps )
				{
					final IDProviderKey key = db.toEntry(valueMap );
					final PathEntry entry = new PathEntry(valueMap);
					result.put(key, entry);
				}
			}
			return result;
		}
		catch ( RegistryException e )
		{
			throw new IllegalStateException( "error accessing 'ssUrls db - " + e, e );
		}
	}

	/**
	 * Returns the registry's answer on success. On a registry error it logs a warning and returns
	 * false instead of throwing.
	 */
	public boolean deletPath( final IDProviderKey key )
	{
		try
		{
			return _registryManager.removeValue( _projectId, _sessionId, NAMESPACE, key.getDbName(), key.getKeyDefinition(), key.getKeyValue() );
		}
		catch ( RegistryException e )
		{
			Logging.logWarning( "cannot remove stored url for " + key + ": " + e, e, UrlRegistry.class );
			return false;
		}
	}

	/**
	 * Converts each row through the database type and casts it to the requested class. A class
	 * that does not match throws ClassCastException.
	 */
	static <T> List<T> toEntries( final List<ValueMap<?>> values, final URL_DB_TYPE type, final Class<T> clazz )
	{
		final List<T> result = new ArrayList<T>( values.size() );
		for ( ValueMap<?> value : values )
		{
			final T entry = clazz.cast( type.toEntry( value ) );
			result.add( entry );
		}
		return result;
	}

	final <T> List<ValueMap<?>> getValues( final String dbName, final AbstractKey<T> key, final T keyValue )
	{
		try
		{
			return _registryManager.getValues( _projectId, NAMESPACE, dbName, key, keyValue );
		}
		catch ( RegistryException e )
		{
			throw new IllegalStateException( "error accessing '" + dbName + " db - " + e, e );
		}
	}

	final <T> ValueMap<?> getFirstValue( final String dbName, final Key<T> key, final T keyValue )
	{
		try
		{
			return _registryManager.getFirstValue( _projectId, NAMESPACE, dbName, key, keyValue );
		}
		catch ( RegistryException e )
		{
			throw new IllegalStateException( "error accessing '" + dbName + " db - " + e, e );
		}
	}

	final void setValue( final String dbName, final ValueMap<?> value, final long revisionDate )
	{
		// Stamps the change date into the caller's map before writing, so the PathEntry holding
		// that map sees the same date afterwards. getPath(long) and updateHistory depend on that
		// date.
		value.put( KEY_NAME_CHANGEDATE, revisionDate );
		try
		{
			_registryManager.setValue( _projectId, _sessionId, NAMESPACE, dbName, value, true );
		}
		catch ( RegistryException e )
		{
			throw new IllegalStateException( "error accessing '" + dbName + " db - " + e, e );
		}
	}

	/**
	 * Writes all changed entries in one registry call. Each is stamped with the revision's commit
	 * or creation time rather than the current time. The map keys only choose the target database.
	 */
	public void save( final Map<IDProviderKey, PathEntry> changes, final Revision revision )
	{
		if ( changes.isEmpty() )
		{
			return;
		}

		final Long time = revision.getCommitOrCreationTime();
		final Collection<RegistryOperation<?>> operations = new ArrayList<RegistryOperation<?>>( changes.size() );
		// Checked once so the string building below is skipped when trace logging is off.
		boolean doTraceLog = Logging.isTraceEnabled( UrlRegistry.class );
		for ( Map.Entry<IDProviderKey, PathEntry> entry : changes.entrySet() )
		{
			final PathEntry value = entry.getValue();
			final ValueMap<?> valueMap = value.getValueMap();
			valueMap.put( KEY_NAME_CHANGEDATE, time );
			if ( doTraceLog )
			{
				Logging.logTrace( "save: " + entry.getKey() + ", path=" + value.getPath() + ", alt.pathes=" + value.getAlternativePathes(),
				                  UrlRegistry.class );
			}
			operations.add( new SetValue( NAMESPACE, entry.getKey().getDbName(), valueMap, true ) );
		}
		Logging.logInfo( "saving " + operations.size() + " changes", UrlRegistry.class );
		try
		{
			_registryManager.call( _projectId, _sessionId, operations );
		}
		catch ( RegistryException e )
		{
			throw new IllegalStateException( e );
		}
	}

	/**
	 * Records, for each entity, that it is shown on this page reference in this template set and
	 * language, so getEntityReferences can later resolve the page paths. Only temporal schemas are
	 * recorded.
	 */
	public void associate( final List<Entity> entities,
						   final PageRef pageRef,
						   final TemplateSet templateSet,
						   final Language language,
						   final PageParams pageParams )
	{
		final Content2Params content2Params = pageRef.getContent2Params();
		assert content2Params != null : "should have content params: " + pageRef.toXml();
		final Schema schema = content2Params.getTableTemplate().getSchema();
		if ( ! schema.getOrSchema().isTemporal() )
		{
			return; // nothing to do for non-temporal schemas
		}
		final Long schemaId = schema.getId();
		final Collection<RegistryOperation<?>> operations = new ArrayList<RegistryOperation<?>>( entities.size() );
		for ( final Entity entity : entities )
		{
			// The cast requires every entity of a temporal schema to carry a TemporalIdentifier.
			final TemporalIdentifier identifier = (TemporalIdentifier) entity.getIdentifier();
			final Long entityId = identifier.getId();
			final ValueMap<CompositeValue> valueMap = new ValueMap<CompositeValue>( ENTITY_KEY,
					new CompositeValue( schemaId, entityId, pageRef.getId(), templateSet.getId(), language.getAbbreviation() ) );
			// Stored next to the primary key so the secondary index can find all rows for the
			// entity.
			valueMap.put( ENTITY_SECONDARY_KEY.getName(), new CompositeValue( schemaId, entityId ) );
			// Kept so EntityReferenceIterator can rebuild the exact site-store key. A missing
			// suffix is read back as an empty string.
			valueMap.put( "suffix", pageParams.getPageSuffix() );

			final Revision revision = pageRef.getStore().getUserService().getRevision();
			// The revision id is optional; readers fall back to -1 when it is absent.
			if (revision != null)
			{
				valueMap.put(KEY_NAME_REVISION, revision.getId());
			}
			operations.add( new SetValue( NAMESPACE, ENTITY_URL_MAPPING_DB_NAME, valueMap, true ) );
		}

		try
		{
			_registryManager.call( _projectId, _sessionId, operations );
		}
		catch ( RegistryException e )
		{
			throw new IllegalStateException( e );
		}
	}

	public Iterator<EntityReference> getEntityReferences( final Schema schema, final Entity entity )
	{
		// Read-only schemas yield an empty iterator without a registry query.
		if ( schema.isReadOnly() )
		{
			return Collections.<EntityReference>emptySet().iterator();
		}
		final long entityId = ((TemporalIdentifier)entity.getIdentifier()).getId();
		return getEntityReferences( schema.getId(), entityId );
	}

	public Iterator<EntityReference> getEntityReferences( final long schemaId, final long entityId )
	{
		// Fetches all mapping rows for the entity now; paths are resolved lazily, one per row.
		final List<ValueMap<?>> values = getValues( ENTITY_URL_MAPPING_DB_NAME, ENTITY_SECONDARY_KEY, new CompositeValue( schemaId, entityId ) );

		final Iterator<ValueMap<?>> iterator = values.iterator();
		Iterator<EntityReference> entityReferenceIterator = new EntityReferenceIterator( this, iterator );
		// EntityReferenceIterator yields null for rows whose page has no stored path. Its output
		// is passed through FilteredIterator with EntityReference as the element class.
		return FilteredIterator.create( entityReferenceIterator, EntityReference.class );
	}

	/**
	 * Holds the page reference id, the revision id recorded at association time (-1 if none) and
	 * the page's current path.
	 */
	public static class EntityReference
	{
		public final long pageRefId;
		public final long revisionId;
		public final String path;

		EntityReference( final long pageRefId, final long revisionId, final String path )
		{
			this.pageRefId = pageRefId;
			this.revisionId = revisionId;
			this.path = path;
		}
	}

	/**
	 * Adapts mapping rows to EntityReference, doing one registry path lookup for each call to
	 * next.
	 */
	private static  class EntityReferenceIterator
		implements Iterator<EntityReference>
	{
		private final UrlRegistry _registry;
		private final Iterator<ValueMap<?>> _iterator;

		EntityReferenceIterator( final UrlRegistry registry, final Iterator<ValueMap<?>> iterator )
		{
			_registry = registry;
			_iterator = iterator;
		}

		@Override
		public boolean hasNext()
		{
			return _iterator.hasNext();
		}

		@Override
		public EntityReference next()
		{
			final ValueMap<?> valueMap = _iterator.next();
			// ENTITY_KEY components are schema, entity, page reference, template set and language,
			// so indexes 2 to 4 give the parts of the site-store node key.
			final CompositeValue pk = Objects.<CompositeValue>requireNonNull( (CompositeValue)valueMap.get( ENTITY_KEY.getName() ) );
			final long nodeId = (Long) pk.getValue( 2 );
			final long templateSetId = (Long) pk.getValue( 3 );
			final String languageAbbreviation = (String) pk.getValue( 4 );
			final String pageParamsSuffix = (String) NullSafe.nvl( valueMap.get( "suffix" ), "" );
			// Together with the suffix, these four values match the SS_ELEMENT_KEY layout of the
			// page's site-store row.
			final String path = _registry.getPath( new SSNodeKey( new CompositeValue( nodeId, templateSetId, languageAbbreviation, pageParamsSuffix ) ) );
			if ( path == null )
			{
				// Returns null instead of skipping the row, so hasNext can be true while next
				// yields null.
				return null;
			}

			final long revisionId = (long) NullSafe.nvl(valueMap.get(KEY_NAME_REVISION), -1L);

			return new EntityReference( nodeId, revisionId, path );
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * An earlier path together with the change date from which it was valid.
	 */
	public static class HistoryEntry implements Serializable
	{
		private static final long serialVersionUID = -1364746476645632461L;
		public final long time;
		public final String path;

		HistoryEntry( long time, String path )
		{
			this.time = time;
			this.path = path;
		}
	}

	/**
	 * Thin view over one registry row: every getter and setter works on the wrapped map directly,
	 * so changes take effect only once the map is written with setValue or save.
	 */
	public static class PathEntry
	{
		private final ValueMap<?> _valueMap;

		PathEntry( final ValueMap<?> valueMap ) {
			assert valueMap != null;
            _valueMap = valueMap;
        }

		ValueMap<?> getValueMap( )
		{
			return _valueMap;
		}

		@SuppressWarnings("unchecked")
		public List<HistoryEntry> getHistory( )
		{
			// Ordered oldest first, since updateHistory appends new entries at the end.
			final List<HistoryEntry> result = (List<HistoryEntry>) _valueMap.get( KEY_NAME_HISTORY );
			if ( result == null )
			{
				return Collections.emptyList();
			}
			return result;
		}

		public String getPath( )
		{
			return (String) _valueMap.get( URL_KEY.getName() );
		}

		/**
		 * 0 means the row was never stamped, as for a fresh entry from getPathEntryNotNull.
		 * updateHistory treats that as nothing to record.
		 */
		public long getLastChange( )
		{
			final Long value = (Long) _valueMap.get( KEY_NAME_CHANGEDATE );
			if ( value == null )
			{
				return 0L;
			}
			return value;
		}

		/**
		 * Returns the current path if it dates from at or before the timestamp, otherwise the
		 * newest history entry not after it. Example: last change 500, history
		 * [(100,"/a"),(300,"/b")]. At t=600 the current path is returned, at t=350 "/b", and at
		 * t=50 null.
		 */
		public String getPath( final long timestamp )
		{
			if ( getLastChange() <=  timestamp )
			{
				return getPath();
			}
			final List<HistoryEntry> history = getHistory();
			for ( int i = history.size() - 1; i >= 0; i-- )
			{
				final HistoryEntry entry = history.get( i );
				if ( entry.time <= timestamp )
				{
					return entry.path;
				}
			}
			return null;
		}

		/**
		 * sets the url
		 * @param newValue The new path. Can be {@code null}.
		 * @param manual {@code true} iff the new value was set by a user
		 */
		public void setPath( final String newValue, final boolean manual )
		{
			// An unchanged path with the same manual flag is a no-op. A changed flag alone still
			// counts as a change and updates the history.
			if ( manual == isManual() )
			{
				if ( NullSafe.equal( getPath(), newValue ) )
				{
					return; // no change
				}
			}

			// Must run before the map is overwritten, because it reads the old url and its change
			// date.
			updateHistory();
			if ( newValue != null )
			{
				_valueMap.put( URL_KEY.getName(), newValue );
				_valueMap.put( MANUAL_KEY.getName(), manual );
			}
			else
			{
				// Clearing removes both the url and the manual flag; the row itself stays.
				_valueMap.remove( URL_KEY.getName() );
				_valueMap.remove( MANUAL_KEY.getName() );
			}
			// Gives every row written through here an explicit hasAltUrls flag, false unless
			// alternatives were set.
			if( !_valueMap.containsKey( KEY_NAME_HAS_ALT_URLS ) )
			{
				_valueMap.put( KEY_NAME_HAS_ALT_URLS, false );
			}
		}

		@SuppressWarnings( "unchecked" )
		private void updateHistory( )
		{
			// Records the outgoing path under the date it became current.
			final String oldPath = (String) _valueMap.get( URL_KEY.getName() );
			if ( oldPath != null )
			{
				final long lastChange = getLastChange( );
				if ( lastChange != 0 )
				{
					List<HistoryEntry> history = (List<HistoryEntry>) _valueMap.get( KEY_NAME_HISTORY );
					if ( history == null )
					{
						history = new ArrayList<HistoryEntry>( 1 );
						_valueMap.put( KEY_NAME_HISTORY, history );
					}
					if ( history.isEmpty() || history.get( 0 ).time != lastChange )
					{
						history.add( new HistoryEntry( lastChange, oldPath ) );
						// Drops the oldest entry only while more than MAX_HISTORY_LEN remain and
						// that entry is over a day older than lastChange. With 11 entries and
						// lastChange on day 5, an entry from day 3 is removed and one from day 4.5
						// is kept.
						while( history.size() > MAX_HISTORY_LEN && history.get( 0 ).time < lastChange - KEEP_HISTORY_RANGE )
                        {
                            history.remove( 0 );
                        }
					}
				}
			}
		}

		@SuppressWarnings( "unchecked" )
		public List<String> getAlternativePathes( )
		{
			// Returns an unmodifiable view, or an empty list when nothing is stored.
			final List<String> result = (List<String>) _valueMap.get( KEY_NAME_ALT_URLS );
			if ( result == null )
			{
				return Collections.emptyList();
			}
			return Collections.unmodifiableList( result );
		}

		/**
		 * Removes duplicates, null and empty strings, then stores the rest sorted with the flag
		 * set, so equal inputs always produce the same stored value. value must not be null, since
		 * isEmpty is called on it directly.
		 */
		public void setAlternativePathes( final Collection<String> value )
		{
			if( value.isEmpty( ) )
			{
				_setAlternativePathes( Collections.<String>emptySet( ) );
			}
			else
			{
				final Set<String> set = new HashSet<String>( value );
				set.remove( null );
				set.remove( "" );
				_setAlternativePathes( set );
			}
		}

		private void _setAlternativePathes( final Set<String> set )
		{
			// If filtering left nothing, the flag becomes false and the list key is removed rather
			// than stored empty.
			final boolean hasAlternativePathes = !set.isEmpty( );
			_valueMap.put( KEY_NAME_HAS_ALT_URLS, hasAlternativePathes );
			if ( hasAlternativePathes )
			{
				final String[] strings = set.toArray( new String[ set.size( ) ] );
				Arrays.sort( strings );
				_valueMap.put( KEY_NAME_ALT_URLS, Arrays.asList( strings ) );
			}
			else
			{
				_valueMap.remove( KEY_NAME_ALT_URLS );
			}
		}

		/**
		 * A missing flag, as after clearing the path, counts as not manual.
		 */
		public boolean isManual( )
		{
			return Boolean.TRUE.equals( _valueMap.get( KEY_NAME_MANUAL ) );
		}
	}
}
