/*
 * Collects what a batch of reference entries still needs and then fetches it in grouped requests
 * instead of one lookup per entry. load(ReferenceEntry[]) creates a fresh collector and lets each
 * uncached AbstractEntry register its target through the add methods. Only then does the private
 * load run, issuing one request per user service, per store, or per session and entity type. The
 * sets under each key drop duplicate ids, so two entries pointing at the same target cause one
 * fetch. The fetched results are not kept here; the requests are made for the loading they
 * trigger.
 */
package de.galbevo.firstspirit.server.reference;

import de.galbevo.common.util.IdentifierList;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.client.UserServiceImpl;
import de.galbevo.firstspirit.manager.UidPointer;
import de.galbevo.firstspirit.store.access.templatestore.TemplateStoreRootImpl;
import de.galbevo.or.EntityList;
import de.galbevo.or.Session;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.KeyValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

public class BulkLoader
{
	/**
	 * Numeric ids grouped by the store, which differs by store type and by release state.
	 */
	private final Map<Store, Collection<Long>> _idsToLoad = new HashMap<>();
	private final Map<UserService, Collection<UidPointer>> _uidsToLoad = new HashMap<>();

	/**
	 * Entity key values and UUIDs grouped by session and entity type name, giving one batch per
	 * pair.
	 */
	private final Map<Pair<Session, String>, Collection<KeyValue>> _entitiesToLoad = new HashMap<>();
	private final Map<Pair<Session, String>, Collection<UUID>> _entitiesToLoadByUuid = new HashMap<>();

	public static void loadReferencedObjects( final IDProvider node )
	{
		// Preloads everything the node's outgoing references point to.
		load( node.getOutgoingReferences() );
	}

	public static void load( final ReferenceEntry[] references )
	{
		final BulkLoader bulkLoader = new BulkLoader();

		for ( final ReferenceEntry reference : references )
		{
			// Other ReferenceEntry implementations are skipped, since only AbstractEntry can
			// register with the loader.
			if ( reference instanceof AbstractEntry )
			{
				final AbstractEntry<?> abstractEntry = (AbstractEntry) reference;
				// only entries not yet cached need loading
				if ( abstractEntry.getReferencedObjectIfCached() == null )
				{
					abstractEntry.bulkLoad( bulkLoader );
				}
			}
		}

		// Runs only after every entry has registered, so each group is fetched in one request.
		bulkLoader.load();
	}

	/**
	 * Private, so the only way in is through the static methods, which always pair collection with
	 * loading.
	 */
	private BulkLoader()
	{
	}

	private void load()
	{
		for ( final Map.Entry<UserService, Collection<UidPointer>> entry : _uidsToLoad.entrySet() )
		{
			final UserService userService = entry.getKey();
			// UID batches are only loaded for a UserServiceImpl. Pointers queued under any other
			// service are collected but never fetched.
			if ( userService instanceof UserServiceImpl )
			{
				((UserServiceImpl) userService).load( entry.getValue() );
			}
		}

		for ( final Map.Entry<Store, Collection<Long>> entry : _idsToLoad.entrySet() )
		{
			// Requests all queued ids of a store in one call; the returned elements are discarded.
			entry.getKey().getElements( entry.getValue() );
		}

		for ( final Map.Entry<Pair<Session, String>, Collection<KeyValue>> entry : _entitiesToLoad.entrySet() )
		{
			final EntityList list = entry.getKey().getKey().createEntityList( new ArrayList<>( entry.getValue() ) );
			list.toArray(); // force fetching remaining entities
		}

		for ( final Map.Entry<Pair<Session, String>, Collection<UUID>> entry : _entitiesToLoadByUuid.entrySet() )
		{
			final IdentifierList<UUID, Entity> list = entry.getKey().getKey().fetchEntities( entry.getKey().getValue(), entry.getValue() );
			list.toArray(); // force fetching remaining entities
		}
	}

	void addStoreElement( final UserService userService, final Store.Type storeType, final long id, final boolean release )
	{
		// The store depends on the release flag, so the same id in current and release state ends
		// up in two separate batches.
		final Store store = userService.getStore( storeType, release );

		Collection<Long> ids = _idsToLoad.get( store );
		if ( ids == null )
		{
			_idsToLoad.put( store, ids = new HashSet<>() );
		}
		ids.add( id );
	}

	void addStoreElement( final UserService userService, final IDProvider.UidType uidType, final String uid, final boolean release )
	{
		Collection<UidPointer> uids = _uidsToLoad.get( userService );
		if ( uids == null )
		{
			_uidsToLoad.put( userService, uids = new HashSet<>() );
		}
		uids.add( UidPointer.create( uidType, uid, release ) );
	}

	void addTemplate( final UserService userService, final long templateId )
	{
		final TemplateStoreRoot templateStore = userService.getTemplateStore();
		// Only a TemplateStoreRootImpl can turn the template id into its store node id; otherwise
		// nothing is queued. The node is always queued in current state, with release false.
		if ( templateStore instanceof TemplateStoreRootImpl )
		{
			final long nodeId = ( (TemplateStoreRootImpl) templateStore ).getNodeIdForTemplateId( templateId );
			addStoreElement( userService, Store.Type.TEMPLATESTORE, nodeId, false );
		}
	}

	void addEntity( final Session session, final String entityTypeName, final Object[] keyValues )
	{
		final Pair<Session, String> key = Pair.create( session, entityTypeName );

		Collection<KeyValue> collection = _entitiesToLoad.get( key );
		if ( collection == null )
		{
			_entitiesToLoad.put( key, collection = new HashSet<>() );
		}
		collection.add( new KeyValue( entityTypeName, keyValues ) );
	}

	void addEntity( final Session session, final String entityTypeName, final UUID uuid )
	{
		final Pair<Session, String> key = Pair.create( session, entityTypeName );

		Collection<UUID> collection = _entitiesToLoadByUuid.get( key );
		if ( collection == null )
		{
			_entitiesToLoadByUuid.put( key, collection = new HashSet<>() );
		}
		collection.add( uuid );
	}

}
