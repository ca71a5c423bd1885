/*
 * Loads the datasets of one table template and hands them out in chunks. It uses a database query,
 * or the search service when filter terms are given. The constructor does all the loading up
 * front: it resolves the template, takes or builds a select, fetches the entities and records
 * their count. getNext then turns entities into datasets on demand through the template. close
 * drops the iterator, after which hasNext is false and getNext returns an empty list.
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
     * Milliseconds slept between polls while the search is still running.
     */
    private static final long SEARCH_SERVICE_POLL_DELAY = 50;

    private final TableTemplate _template;
    private final int _total;
    private Iterator<Entity> _iterator;

    public DatasetDataStream(final SpecialistsBroker broker,
                             final boolean release,
                             final DatasetDataAccessConfiguration configuration,
        final QueryParams queryParameters, final String filterTerms) {

        final StoreAgent storeAgent = broker.requireSpecialist(StoreAgent.TYPE);
        final Store templateStore = storeAgent.getStore(Store.Type.TEMPLATESTORE, release);
        final String templateUid = configuration.getTemplate().getUid();
        // The release flag picks which template store state is searched; a missing template fails
        // the whole stream at construction.
        final TableTemplate template = (TableTemplate) templateStore.getStoreElement(templateUid, TableTemplate.UID_TYPE);
        if (template == null) {
            throw new IllegalStateException("Could not find table template named '" + templateUid + "'.");
        }

        final EntityType entityType = template.getEntityType();

        Select select = null;
        if (queryParameters != null) {
            select = queryParameters.getQuerySelect(storeAgent, entityType, templateUid);
        }
        // There were either no query parameters or they produced no select, so the fallback is a
        // new select built from the entity type name alone.
        if (select == null) {
            select = new SelectImpl(entityType.getName());
        }

        final Session session = template.getSchema().getSession(release);

        final List<Entity> entities;
        // Any non-null term, even an empty one, goes through the search; only null runs the select
        // directly.
        if (filterTerms != null) {
            final List<Long> hits = search(broker, release, template, select, filterTerms);
            final List<KeyValue> keyValueList = toKeyValues(hits, template.getEntityType().getName());
            // Entities are resolved from the type name plus id, in the sorted search order.
            entities = new FailSafeEntityList(session, template.getEntityType(), session.createEntityList(keyValueList));
        } else {
            entities = session.executeQuery(select);
        }

        // The total is fixed here, so it does not change as getNext consumes entities or after
        // close.
        _total = entities.size();
        _iterator = entities.iterator();
        _template = template;
    }

    @Override
    public boolean hasNext() {
        // Reading the field once means the null check and hasNext use the same iterator even if
        // close runs in between.
        final Iterator<Entity> iterator = _iterator;
        return iterator != null && iterator.hasNext();
    }

    @Override
    public List<Dataset> getNext(final int count) {
        final Iterator<Entity> iterator = _iterator;
        if (iterator == null) {
            return Collections.emptyList();
        }

        final LinkedList<Dataset> datasets = new LinkedList<Dataset>();
        // Returns at most count datasets: fewer near the end, and none for a count of zero or
        // less.
        for (int i = 0; i < count && iterator.hasNext(); i++) {
            final Entity entity = iterator.next();
            final Dataset dataset = _template.getDataset(entity);
            datasets.add(dataset);
        }

        return datasets;
    }

    @Override
    public int getTotal() {
        return _total;
    }

    @Override
    public void close() {
        _iterator = null;
    }


    private List<Long> search(final SpecialistsBroker broker,
                              final boolean release,
                              final TableTemplate template,
                              final Select select,
                              final String searchTerms) {
        // getContext is called on the implementation type, hence the cast on the service the
        // broker returns.
        final SearchServiceImpl searchService = (SearchServiceImpl) broker.requireSpecialist(ServicesBroker.TYPE).getService(SearchService.class);
        final QueryContext queryContext = searchService.getContext(broker.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.CONTENTSTORE).getProject());
        final Query query = new Query(queryContext);

        final ContentConstraint source = query.WITH.content(template);
        source.setReleaseFlag(release);

        // The select is attached only when it carries a constraint; otherwise the search covers
        // all datasets of the template.
        if (select.getConstraint() != null) {
            select.setMaxResultCount(0); // no restriction of result count
            source.setSelect(select);
        }

        final ContentStoreSource constraints;
        // An empty term searches the template's datasets with no text condition; otherwise the
        // term must occur anywhere inside a data value.
        if (Strings.isEmpty(searchTerms)) {
            constraints = query.FROM.contentStore(source);
        } else {
            final DataProperty[] dataProperties = new DataProperty[] {
                    query.HAVING.value(searchTerms).matching(MatchType.INFIX)
            };
            constraints = query.FROM.contentStore(source, query.WITH.data(dataProperties));
        }

        query.SELECT.elements(constraints);

        try {
            final ResultProvider resultProvider = searchService.search(query);
            final List<ContentResultEntry> resultEntries = collectResultEntries(resultProvider);
            // The result entries' natural order becomes the order of datasets in the stream.
            Collections.sort(resultEntries);
            return extractEntityIds(resultEntries);
        } catch (SearchException e) {
            Logging.logError(e.toString(), e, DatasetDataStream.class);
        } catch (InterruptedException e) {
            Logging.logError(e.toString(), e, DatasetDataStream.class);
        }

        return Collections.emptyList();
    }

    private static List<ContentResultEntry> collectResultEntries(ResultProvider results) throws SearchException, InterruptedException {
        final List<ContentResultEntry> resultEntries = new ArrayList<ContentResultEntry>();
        // Polls until the provider reports done, appending whatever each pass returns and sleeping
        // between passes; each entry is cast to ContentResultEntry.
        while (true) {
            for (final ResultEntry resultEntry : results.getResults()) {
                resultEntries.add((ContentResultEntry) resultEntry);
            }
            if (results.isDone()) {
                break;
            }
            Thread.sleep(SEARCH_SERVICE_POLL_DELAY);
        }
        return resultEntries;
    }

    private static List<Long> extractEntityIds(final List<ContentResultEntry> entries) {
        final ArrayList<Long> result = new ArrayList<Long>(entries.size());
        for (final ContentResultEntry contentResultEntry : entries) {
            result.add(contentResultEntry.getEntityId());
        }
        return result;
    }

    /**
     * Pairs each id with the type name, for example ids [7, 9] for type news give (news, 7) and
     * (news, 9).
     */
    private static List<KeyValue> toKeyValues(final List<Long> entityIds, final String entityTypeName) {
        final List<KeyValue> keyValues = new ArrayList<KeyValue>(entityIds.size());
        for (final Long entityId : entityIds) {
            keyValues.add(new KeyValue(entityTypeName, entityId));
        }
        return keyValues;
    }
}
