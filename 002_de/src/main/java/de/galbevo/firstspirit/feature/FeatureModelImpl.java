/*
 * Acts as the public face of a feature creation model: add, remove, missing references and
 * properties-transport configuration are passed straight to it. getStoreNodes and getDataRecords
 * turn the model's stored ids into lists that load elements and datasets only when they are read,
 * using the model's release setting for every store and session lookup. Schemas and table
 * templates that cannot be found are logged as warnings and skipped, so the returned maps can hold
 * fewer groups than the model. The outer maps are unmodifiable, and the id lists are copied when
 * the call is made.
 */
package de.galbevo.firstspirit.feature;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.AbstractLazyList;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.store.templatestore.SchemaUtil;
import de.galbevo.firstspirit.transport.PropertiesTransportOptions;
import de.galbevo.or.Session;
import de.galbevo.or.schema.EntityType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Implementation of {@link FeatureModel}
 */
public class FeatureModelImpl implements FeatureModel {

    /**
     * The class itself is passed to the logging calls as the logger key.
     */
    private static final Class<FeatureModelImpl> LOGGER = FeatureModelImpl.class;

    /**
     * Internal creation model.
     */
    final FeatureCreationModelImpl _creationModel;

    FeatureModelImpl(final FeatureCreationModelImpl creationModel) {
        _creationModel = creationModel;
    }

    /**
     * Wrapper.
     */
    @Override
    public boolean add(final IDProvider elementToAdd) {
        return _creationModel.add(elementToAdd);
    }

    /**
     * Wrapper.
     */
    @Override
    public boolean add(final Collection<IDProvider> elementsToAdd) {
        return _creationModel.add(elementsToAdd);
    }

    /**
     * Wrapper.
     */
    @Override
    public boolean remove(final IDProvider toRemove) {
        return _creationModel.remove(toRemove);
    }

    @Override
    public Map<Store.Type, Collection<IDProvider>> getStoreNodes() {
        final UserService us = _creationModel.getUserService();

        final EnumMap<Store.Type, Collection<IDProvider>> nodes = new EnumMap<Store.Type, Collection<IDProvider>>(Store.Type.class);
        // Only store types that have an entry in the model get a key, so a store type with no ids
        // is absent rather than mapped to an empty list.
        final EnumMap<Store.Type, Collection<Long>> storeEntries = _creationModel.getStoreEntries();
        for (final Map.Entry<Store.Type, Collection<Long>> entry : storeEntries.entrySet()) {
            final Store.Type storeType = entry.getKey();

            // The store is fetched per type with the model's release setting, and the lazy list
            // reads its elements from this same store.
            final Store store = us.getStore(storeType, _creationModel.getRelease());
            // The ids are copied into a new list, so the lazy list does not share the model's own
            // collection.
            nodes.put(storeType, new LazyIdProviderList(store, new ArrayList<>(entry.getValue())));
        }

        return Collections.unmodifiableMap(nodes);
    }

    @Override
    public Map<Schema, Map<EntityType, Collection<Dataset>>> getDataRecords() {
        final Map<Schema, Map<EntityType, Collection<Dataset>>> result = new HashMap<>();

        final UserService userService = _creationModel.getUserService();
        // Schemas are looked up in the template store, so it is fetched once with the release
        // setting and reused for every schema id.
        final TemplateStoreRoot ts = (TemplateStoreRoot) userService.getStore(Store.Type.TEMPLATESTORE, _creationModel.getRelease());

        // The model keeps entities as schema id -> entity type name -> gids. For example, schema
        // 42 with type "news" and two gids becomes Schema -> EntityType of news -> a lazy list of
        // two datasets.
        for (final Map.Entry<Long, Map<String, Collection<UUID>>> schemaId2EntityTypeGids : _creationModel.getEntities().entrySet()) {
            final Long schemaId = schemaId2EntityTypeGids.getKey();
            final Schema schema = (Schema) ts.getStoreElement(schemaId);
            // A schema id that no longer resolves is logged and skipped, and all of its entities
            // drop out of the result.
            if (schema == null) {
                Logging.logWarning("schema with id '" + schemaId + "' not found", LOGGER);
                continue;
            }

            final Map<EntityType, Collection<Dataset>> entityType2Datasets = new HashMap<EntityType, Collection<Dataset>>();
            // The schema is added before its entity types are checked, so a schema whose types all
            // fail to match still appears, with an empty inner map.
            result.put(schema, entityType2Datasets);

            // One OR session per schema, taken with the release setting, is shared by the lazy
            // lists for all of that schema's types.
            final Session orSession = schema.getSession(_creationModel.getRelease());

            for (final Map.Entry<String, Collection<UUID>> entityType2Gids : schemaId2EntityTypeGids.getValue().entrySet()) {
                final String entityType = entityType2Gids.getKey();

                // Matches the entity type name to a table template of this schema. The result is
                // keyed by the template's EntityType, not by the name.
                final TableTemplate tableTemplate = SchemaUtil.findTableTemplate(schema, entityType);
                if (tableTemplate != null) {
                    entityType2Datasets.put(tableTemplate.getEntityType(),
                            new LazyDatasetList(orSession, tableTemplate, new ArrayList<UUID>(entityType2Gids.getValue())));

                } else {
                    Logging.logWarning("no tabletemplate found matching entitytype '" + entityType + '\'', LOGGER);
                }
            }
        }

        return Collections.unmodifiableMap(result);
    }

    @Override
    public String toString() {
        return "FeatureModel[" + _creationModel.getFeatureName() + ", rev=" +
                _creationModel.getRevisionId() + ", rel=" + _creationModel.getRelease() + ']';
    }

    @Override
    public Pair<Collection<FeatureReference<?>>, Collection<FeatureReference<?>>> getMissingReferences() {
        return _creationModel.getMissingReferences();
    }

    @Override
    public PropertiesTransportOptions configurePropertiesTransport() {
        return _creationModel.configureGlobalPropertiesTransport();
    }

    /**
     * Creates a list with lazy loading the entities.
     */
    private static class LazyDatasetList extends AbstractLazyList<UUID, Dataset> {

        private final Session _orSession;
        private final TableTemplate _tableTemplate;

        private LazyDatasetList(final Session orSession, final TableTemplate tableTemplate, final List<UUID> entityGids) {
            super(entityGids);
            _orSession = orSession;
            _tableTemplate = tableTemplate;
        }

        @Override
        protected Dataset[] fetch(final List<UUID> ids) {
            final Dataset[] result = new Dataset[ids.size()];
            for (int i = 0; i < result.length; i++) {
                // Each gid in the requested batch is found in the session and turned into a
                // dataset through the table template, one lookup per id.
                result[i] = _tableTemplate.getDataset(_orSession.find(_tableTemplate.getEntityType(), ids.get(i)));
            }
            return result;
        }

        @Override
        protected UUID getId(final Dataset dataset) {
            // Hands the lazy list the gid of a loaded dataset, the same kind of key the list was
            // built from.
            return dataset.getEntity().getGid();
        }
    }

    /**
     * Creates a list with lazy loading the elements.
     */
    private static class LazyIdProviderList extends AbstractLazyList<Long, IDProvider> {

        private final Store _store;

        private LazyIdProviderList(final Store store, final List<Long> elements) {
            super(elements);
            _store = store;
        }

        @Override
        protected IDProvider[] fetch(final List<Long> ids) {
            final IDProvider[] result = new IDProvider[ids.size()];
            for (int i = 0; i < result.length; i++) {
                // Ids are resolved one at a time against the store that was fixed at construction.
                result[i] = _store.getStoreElement(ids.get(i));
            }
            return result;
        }

        @Override
        protected Long getId(final IDProvider element) {
            // Returns the element's id, the same Long key the list was built with.
            return element.getId();
        }
    }

}
