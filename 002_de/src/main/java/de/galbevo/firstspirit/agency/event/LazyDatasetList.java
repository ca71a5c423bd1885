/*
 * Presents the datasets for the entities of one event as a list that the base class fills in
 * blocks of 128 through fetch. fetch finds each entity in an OR session and wraps it with the
 * table template for its entity type. The session is opened once from the event's schema, and the
 * templates are cached per type. The schema is obtained by resolving the event info through the
 * owning RevisionEventImpl.
 */
package de.galbevo.firstspirit.agency.event;

import de.galbevo.common.util.AbstractLazyList;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.event.EntityInfo;
import de.galbevo.firstspirit.event.EventInfo;
import de.galbevo.firstspirit.store.access.contentstore.DatasetImpl;
import de.galbevo.firstspirit.store.templatestore.SchemaUtil;
import de.galbevo.or.Session;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.Identifier;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * List of the datasets of an event's entities, loaded block by block on access.
 */
class LazyDatasetList extends AbstractLazyList<EntityInfo, Dataset> {

    private static final int BLOCK_SIZE = 128;

    private final RevisionEventImpl _revisionEvent;

    private final EventInfo _eventInfo;

    private final Map<EntityType, TableTemplate> _tableTemplates;

    /**
     * Maps each identifier back to its EntityInfo for getId. If two entities share an identifier,
     * the later one overwrites the earlier.
     */
    private final Map<Identifier, EntityInfo> _entityInfos;

    /**
     * Opened on the first fetch and then reused for every later block.
     */
    private Session _orSession;

    LazyDatasetList(final RevisionEventImpl revisionEvent, final EventInfo eventInfo) {
        super(eventInfo.getEntities(), BLOCK_SIZE);

        _revisionEvent = revisionEvent;
        _eventInfo = eventInfo;
        _tableTemplates = new HashMap<>();
        _entityInfos = new HashMap<>();
        _eventInfo.getEntities().forEach(entityInfo -> {
            _entityInfos.put(entityInfo.getIdentifier(), entityInfo);
        });
    }

    @Override
    protected Dataset[] fetch(final List<EntityInfo> ids) {
        final Dataset[] elements = new Dataset[ids.size()];
        int i = 0;
        for (EntityInfo entityInfo : ids) {
            final Entity entity = getOrSession().find(entityInfo.getIdentifier());
            final TableTemplate tableTemplate = getTableTemplate(entity.getEntityType());
            elements[i++] = new DatasetImpl(_revisionEvent.getUserService(), tableTemplate, entity);
        }

        return elements;
    }

    @Override
    protected EntityInfo getId(final Dataset element) {
        return _entityInfos.get(element.getEntity().getIdentifier());
    }

    /**
     * Resolves the store element again on each call. It throws IllegalStateException if the
     * element is missing, and the cast requires the event's node to be a Schema.
     */
    private Schema getSchema() {
        return (Schema) _revisionEvent.apply(_eventInfo);
    }

    private Session getOrSession() {
        if (_orSession == null) {
            _orSession = getSchema().getSession(RevisionEventImpl.isRelease(_eventInfo));
        }

        return _orSession;
    }

    /**
     * Each entity type is resolved against the schema once and then served from the map. A type
     * with no matching template throws instead of yielding a null dataset.
     */
    private TableTemplate getTableTemplate(final EntityType entityType) {
        TableTemplate tableTemplate = _tableTemplates.get(entityType);
        if (tableTemplate == null) {
            tableTemplate = SchemaUtil.findTableTemplate(getSchema(), entityType.getName());
            if (tableTemplate == null) {
                throw new IllegalStateException("TableTemplate not found for entity type: " + entityType + ", schema=" + _eventInfo);
            }

            _tableTemplates.put(entityType, tableTemplate);
        }

        return tableTemplate;
    }

}
