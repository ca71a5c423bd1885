/*
 * Loads the datasets of one table template and hands them out in pages. The constructor finds the
 * template in the template store and builds a select from the optional custom query, or else
 * selects all entities of the template's type. It runs that select directly, or, when search terms
 * are given, asks the search service for matching entity ids and loads those entities by key. The
 * size of the resulting list becomes the total, and its iterator feeds getNext until close drops
 * it.
 */
package de.galbevo.firstspirit.content.access;

import de.galbevo.common.base.Logging;
import de.galbevo.common.tools.Strings;
import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.access.search.ContentResultEntry;
import de.galbevo.firstspirit.access.search.ResultEntry;
import de.galbevo.firstspirit.access.search.ResultProvider;
import de.galbevo.firstspirit.access.search.SearchService;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.contentstore.QueryParams;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataStream;
import de.galbevo.firstspirit.or.util.FailSafeEntityList;
import de.galbevo.firstspirit.search.SearchException;
import de.galbevo.firstspirit.search.SearchServiceImpl;
import de.galbevo.firstspirit.search.query.Query;
import de.galbevo.firstspirit.search.query.QueryContext;
import de.galbevo.firstspirit.search.query.constraint.ContentConstraint;
import de.galbevo.firstspirit.search.query.constraint.ContentStoreConstraint;
import de.galbevo.firstspirit.search.query.constraint.ElementConstraint;
import de.galbevo.firstspirit.search.query.property.DataProperty;
import de.galbevo.firstspirit.search.query.property.MatchType;
import de.galbevo.firstspirit.search.query.source.ContentStoreSource;
import de.galbevo.or.Session;
import de.galbevo.or.impl.SelectImpl;
import de.galbevo.or.query.Select;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.KeyValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class DatasetDataStream implements DataStream<Dataset> {

	/**
	 * Milliseconds to sleep between polls of a search result provider that has not finished yet.
	 */
	private static final long SEARCH_SERVICE_POLL_DELAY = 50L;

	private final TableTemplate _template;
	/**
	 * Fixed at construction; paging through getNext does not change it.
	 */
	private final int           _total;

	/**
	 * Shared by hasNext and getNext. After close sets it to null, hasNext is false and getNext
	 * returns an empty list.
	 */
	private Iterator<Entity> _iterator;

	/**
	 * Creates a new Dataset data stream based on the given parameters.
	 *
	 * @param broker                  the specialists broker that manages all bound specialists
	 * @param isRelease               the variant of the content store
	 * @param configuration           the configuration depicting the underlying {@link de.galbevo.or.schema.EntityType}
	 * @param queryParamsOrNull       the custom queryParameters for the data query
	 * @param searchTermsOrNull       optional search terms that further restrict the result set
	 */
	public DatasetDataStream( final SpecialistsBroker broker,
	                          final boolean isRelease,
	                          final DatasetDataAccessConfiguration configuration,
	                          final QueryParams queryParamsOrNull,
	                          final String searchTermsOrNull ) {
		// fetch template store
		final StoreAgent storeAgent = broker.requireSpecialist( StoreAgent.TYPE );
		// The release flag chooses the store variant, so the template, session and search all use
		// the same variant.
		final Store templateStore = storeAgent.getStore( Store.Type.TEMPLATESTORE, isRelease );

		final String tableUid = configuration.getTemplate().getUid();
		// Looks the configured UID up as a table template; without it no entity type is known, so
		// construction fails.
		_template = (TableTemplate) templateStore.getStoreElement( tableUid, TableTemplate.UID_TYPE );
		if( _template == null ) {
			throw new IllegalStateException( "Could not find table template named '" + tableUid + "'." );
		}

		EntityType entityType = _template.getEntityType();

		// build the query from the custom query (filter) defined by the user
		Select custFilter = null;
		if( queryParamsOrNull != null ) {
			custFilter = queryParamsOrNull.getQuerySelect( storeAgent, entityType, tableUid );
		}

		// Without a custom query, or if it yields no select, the select covers every entity of the
		// template's entity type.
		final Select select = custFilter != null ? custFilter : new SelectImpl( entityType.getName() );

		final Session session = _template.getSchema().getSession( isRelease );
		final List entities;
		// Any non-null term string, even an empty one, goes through the search service; with empty
		// terms the search only applies the content and custom-filter restrictions.
		if( searchTermsOrNull != null ) {
			// restrict the result set using the search service
			final List<Long> ids = search( broker, isRelease, _template, select, searchTermsOrNull );
			// Keys keep the id order of the sorted search hits.
			final List<KeyValue> kvs = toKeyValues( ids, _template.getEntityType().getName() );
			entities = new FailSafeEntityList( session, _template.getEntityType(), session.createEntityList( kvs ) );
		} else {
			entities = session.executeQuery( select );
		}
		// Counted once, before any paging starts.
		_total = entities.size();
		_iterator = entities.iterator();
	}

	@Override
	public boolean hasNext() {
		return _iterator != null && _iterator.hasNext();
	}

	@Override
	public List<Dataset> getNext( int max ) {
		Iterator<Entity> iter = _iterator;
		if( iter == null ) {
			return Collections.emptyList();
		}

		List<Dataset> result = new LinkedList<Dataset>();
		// Stops at max or when entities run out, so a max of zero or less gives an empty list;
		// each entity is turned into a dataset by the template.
		for( int i = 0; i < max && iter.hasNext(); i++ ) {
			Entity next = iter.next();
			Dataset dataset = _template.getDataset( next );
			result.add( dataset );
		}

		return result;
	}

	@Override
	public int getTotal() {
		return _total;
	}

	@Override
	public void close() {
		_iterator = null;
	}

	/**
	 * Returns the ids of entities of the table template that match the custom filter and the
	 * terms, sorted by the natural order of the result entries. A search failure or an
	 * interruption is logged and yields an empty list, which leaves the stream empty.
	 */
	private List<Long> search( final SpecialistsBroker broker,
	                           final boolean isRelease,
	                           final TableTemplate tableTemplate,
	                           final Select custFilter,
	                           final String terms ) {
		// prepare search service
		@SuppressWarnings( "deprecation" )
		final SearchServiceImpl service = (SearchServiceImpl) broker.requireSpecialist( ServicesBroker
				.TYPE ).getService( SearchService.class );

		// build the search query
		final QueryContext context = service.getContext( ( (StoreAgent) broker.requireSpecialist( StoreAgent.TYPE ) ).getStore(
				Store.Type.CONTENTSTORE ).getProject() );

		final Query query = new Query( context );
		final ContentConstraint constraint = query.WITH.content( tableTemplate );
		constraint.setReleaseFlag( isRelease );

		// The constructor always passes a select here, possibly the plain one over all entities;
		// it is attached only when it has a constraint, so the plain select adds no restriction.
		if( custFilter.getConstraint() != null ) {
			// the result count limit must be 0 for custom filter queries
			custFilter.setMaxResultCount( 0 );
			constraint.setSelect( custFilter );
		}

		final ContentStoreSource from;
		// Empty terms search by the content constraint alone; otherwise the data must match the
		// terms with MatchType.INFIX.
		if( Strings.isEmpty( terms ) ) {
			from = query.FROM.contentStore( constraint );
		} else {
			from = query.FROM.contentStore( constraint, query.WITH.data( query.HAVING.value( terms ).matching( MatchType.INFIX ) ) );
		}

		query.SELECT.elements( from );

		try {
			// search
			ResultProvider results = service.search( query );

			// pop results until exhausted
			List<ContentResultEntry> hits = collectResultEntries( results );
			// The natural order of the entries fixes the order of the returned ids and hence of
			// the stream.
			Collections.sort( hits );
			return extractEntityIds( hits );
		} catch( SearchException e ) {
			Logging.logError( e.toString(), e, DatasetDataStream.class );
		} catch( InterruptedException e ) {
			Logging.logError( e.toString(), e, DatasetDataStream.class );
		}
		// Reached only after one of the two catch blocks.
		return Collections.emptyList();
	}

	private static List<ContentResultEntry> collectResultEntries( final ResultProvider results ) throws SearchException, InterruptedException {
		List<ContentResultEntry> collected = new ArrayList<ContentResultEntry>();
		// Drains every batch the provider holds, then stops if it reports done, else sleeps and
		// polls again; checking done after draining keeps the last batch.
		while( true ) {
			for( final ResultEntry result : results.getResults() ) {
				collected.add( (ContentResultEntry) result );
			}

			if( results.isDone() ) {
				break;
			}

			Thread.sleep( SEARCH_SERVICE_POLL_DELAY );
		}
		return collected;
	}

	private static List<Long> extractEntityIds( List<ContentResultEntry> entries ) {
		final ArrayList<Long> result = new ArrayList<Long>( entries.size() );
		for( final ContentResultEntry resultEntry : entries ) {
			result.add( resultEntry.getEntityId() );
		}
		return result;
	}

	private static List<KeyValue> toKeyValues( final List<Long> ids, final String typeName ) {
		List<KeyValue> result = new ArrayList<KeyValue>( ids.size() );
		for( final Long id : ids ) {
			// Each id becomes a one-value key of the named type; id 42 gives a key of typeName
			// with values [42].
			result.add( new KeyValue( typeName, new Object[]{ id } ) );
		}
		return result;
	}
}
