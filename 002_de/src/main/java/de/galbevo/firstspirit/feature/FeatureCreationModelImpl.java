/*
 * Collects the elements and database entities that make up a feature transport, and exposes them
 * as id sets per store type, entity gids per schema and entity type, and the datasets taken from
 * whole content sources. Each added element is looked up again by id in the release or current
 * store of the model's user service, so what is recorded comes from that user service's revision;
 * if the lookup fails, ElementNotValidForFeatureException is thrown. Datasets pass through
 * addEntity, while other store elements pass through addStoreElement, which keeps only the topmost
 * selected node of any subtree. The single-element add and remove methods call clearCache, which
 * also marks the model changed until resetChanged is called. The parameter constructor rebuilds
 * this state by replaying the stored identifiers through the same add paths.
 */
package de.galbevo.firstspirit.feature;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.IdentifierList;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.feature.ElementIdentifier;
import de.galbevo.firstspirit.access.feature.EntityIdentifier;
import de.galbevo.firstspirit.access.feature.FeatureParameters;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.ProjectIdProvider;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.agency.BrokerAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.firstspirit.store.access.feature.FeatureUtil;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.transport.PropertiesTransportOptions;
import de.galbevo.firstspirit.transport.PropertiesTransportOptionsImpl;
import de.galbevo.or.Session;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.KeyValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implementation of the FeatureCreationModel.
 */
public class FeatureCreationModelImpl extends AbstractFeatureCreationModel implements Cloneable {

  private static final long serialVersionUID = 2L;
  /**
   * Passed to every Logging call as the category of the messages.
   */
  private static final Class<FeatureCreationModelImpl> LOGGER = FeatureCreationModelImpl.class;

  /**
   * Set by clearCache, setFeatureName and setGlobalExports through setChanged, and cleared only by
   * resetChanged.
   */
  private boolean _changed;
  private String _featureName;

  /**
   * Maps each store node id to the element resolved from the model's store, per store type;
   * addStoreElement and remove keep it in step with _storeType2NodeIds, and getMissingReferences
   * reads it.
   */
  private final transient Map<Store.Type, Map<Long, IDProvider>> _store2Entries; // synchronized by construction

  // Stores the set of the storenode ids for every store type.
  private final EnumMap<Store.Type, Collection<Long>> _storeType2NodeIds = new EnumMap<>(Store.Type.class);
  // Stores the gids of the wanted entities per entity type name for each schema id.
  private final Map<Long, Map<String, Collection<UUID>>> _schemaId2EntypTypeGids; // synchronized by construction
  // Stores all entities, for which the whole content2 sources are transported.
  private final Map<Long, Collection<UUID>> _entitySourceEntities; // synchronized by construction

  /**
   * Constructs a new empty instance of the feature creation model.
   */
  public FeatureCreationModelImpl(final String featureName, final UserService userService, final boolean release) {
    // Starts with empty maps; nothing is resolved until add is called.
    this(userService, release);
    _featureName = featureName;
  }

  private FeatureCreationModelImpl(final UserService userService, final boolean release) {
    super(userService, release);
    // The node id EnumMap is created at its declaration; these three maps are created here because
    // they are final and the other constructors all delegate to this one.
    _store2Entries = new ConcurrentHashMap<Store.Type, Map<Long, IDProvider>>();
    _schemaId2EntypTypeGids = new ConcurrentHashMap<Long, Map<String, Collection<UUID>>>();
    _entitySourceEntities = new ConcurrentHashMap<Long, Collection<UUID>>();
  }

  /**
   * Constructs an instance of the feature creation model from the feature parameters.
   */
  public FeatureCreationModelImpl(final UserService revisionBasedUs, final FeatureParameters parameters) {
    this(revisionBasedUs, parameters.isRelease());
    _featureName = parameters.getFeatureName();
    // Must run after the delegating constructor, because lookups use _userService and add reads
    // the release flag set by super.
    initEntries(parameters);
    // An empty export list skips the call and leaves the base class's setting as it is.
    if (!parameters.getGlobalExports().isEmpty()) {
      setGlobalExports(ExportUtil.GlobalExport.toApiTypes(parameters.getGlobalExports()));
    }
  }

  /*
   * Create the mappings of the entries using the feature parameters.
   */
  private void initEntries(final FeatureParameters params) {

    // add elements with store node ids
    for (final ElementIdentifier elementIdentifier : params.getElementIdentifiers()) {
      // Looked up with the parameters' release flag; an element missing from this revision is
      // logged and skipped rather than failing construction, but add can still throw for a found
      // element.
      final IDProvider storeElement = _userService.getStore(elementIdentifier.getStoreType(), params.isRelease())
          .getStoreElement(elementIdentifier.getId());
      if (storeElement != null) {
        add(storeElement);
      } else {
        Logging.logWarning("Element with id " + elementIdentifier.getId()
            + " not found in this context (revision=" + params.getRevisionId() + ", release=" + params.isRelease() + ')', LOGGER);
      }
    }

    // add content2 nodes for entity type source ids with store node ids
    for (final ElementIdentifier identifier : params.getEntitySourceIdentifiers()) {
      // Each entity source identifier must name a content node; the cast fails for any other
      // element type.
      final Content2 content = (Content2)_userService.getStore(identifier.getStoreType(), params.isRelease())
          .getStoreElement(identifier.getId());
      if (content != null) {
        addEntitySource(content);
      } else {
        Logging.logWarning("Entitiy source with id " + identifier.getId()
            + " not found in this context (revision=" + params.getRevisionId() + ", release=" + params.isRelease() + ')', LOGGER);
      }
    }

    // Fetched once and reused by every entity lookup below.
    final Language masterLanguage = _userService.getProject().getMasterLanguage();
    final Store contentStore = _userService.getStore(Store.Type.CONTENTSTORE, params.isRelease());

    // add entities with gids
    for (final Map.Entry<ElementIdentifier, Collection<EntityIdentifier>> schema2EntityIdentifier : params.getEntityIdentifiers().entrySet()) {

      // extract schema with store node id
      final ElementIdentifier schemaIdent = schema2EntityIdentifier.getKey();
      final IDProvider element = _userService.getStore(schemaIdent.getStoreType(), params.isRelease())
          .getStoreElement(schemaIdent.getId());
      // An identifier whose element is missing or is not a schema is skipped without a log entry.
      if (element instanceof Schema) {
        final Schema schema = (Schema)element;
        final Session orSession = schema.getSession(params.isRelease());
        final de.galbevo.or.schema.Schema orSchema = schema.getOrSchema();

        // sort entity identifiers by their entity type
        final Collection<EntityIdentifier> entityIdentifiers = schema2EntityIdentifier.getValue();
        // Grouping by entity type allows one bulk fetch per type instead of one query per gid.
        final Map<EntityType, Collection<UUID>> entityType2Identifiers = groupIdentifiersByEntityType(orSchema, entityIdentifiers);
        for (final Map.Entry<EntityType, Collection<UUID>> entityType2IdentifiersEntry : entityType2Identifiers.entrySet()) {
          final String entityTypeName = entityType2IdentifiersEntry.getKey().getName();

          // bulk fetch all entities of the entity type
          final IdentifierList<UUID, Entity> entities = orSession.fetchEntities(entityTypeName, entityType2IdentifiersEntry.getValue());

          // fetch each entity to build the dataset from the corresponding content2 node
          Content2 unfilteredContent2 = null;
          for (int i = 0; i < entities.size(); i++) {
            final Entity entity = entities.get(i);
            if (entity != null) {
              // Accepts only table templates of this entity type in this schema, so
              // findBestContent cannot pick a node of another type or schema.
              final Filter<TableTemplate> filter = new Filter<TableTemplate>() {
                private static final long serialVersionUID = 1L;

                @Override
                public boolean accept(final TableTemplate template) {
                  return entityTypeName.equals(template.getEntityType().getName()) && schema.equals(template.getSchema());
                }
              };
              // Example: for entities A, B and C, A finds filtered node F (not cached), B finds
              // unfiltered node U (cached), and C takes U with no search.
              final Content2 provider = unfilteredContent2 != null ? unfilteredContent2
                  : ContentUtil.findBestContent(entity, masterLanguage, contentStore, filter);
              if (provider != null) {
                if (unfilteredContent2 == null && !provider.isFiltered()) {
                  unfilteredContent2 = provider;
                }

                // add content2 node for an existing entity
                add(provider.getDataset(entity));
              } else {
                Logging.logWarning("no matching content2 node found for entity " + entityTypeName + " [GID=" + entity.getGid() + ']', LOGGER);
              }
            } else {
              Logging.logWarning("Entity " + entityTypeName + " [GID="
                  + entities.getKey(i) + "] doesn't exists in this context (revision="
                  + params.getRevisionId() + ", release=" + params.isRelease() + ')', LOGGER);
            }
          }
        }
      }
    }
  }

  private Map<EntityType, Collection<UUID>> groupIdentifiersByEntityType(final de.galbevo.or.schema.Schema orSchema,
      final Collection<EntityIdentifier> schemaIdentifiers) {
    // Gids are collected in HashSets, so a gid listed twice for the same type is fetched once.
    final Map<EntityType, Collection<UUID>> result = new HashMap<EntityType, Collection<UUID>>();

    for (final EntityIdentifier entityIdentifier : schemaIdentifiers) {
      final EntityType entityType = orSchema.getEntityType(entityIdentifier.getEntityType());
      Collection<UUID> entityTypeIdentifiers = result.get(entityType);

      if (entityTypeIdentifiers == null) {
        entityTypeIdentifiers = new HashSet<UUID>();
        result.put(entityType, entityTypeIdentifiers);
      }

      entityTypeIdentifiers.add(entityIdentifier.getGid());
    }

    return result;
  }

  /**
   * Non-transportable elements fail with IllegalArgumentException before any state changes.
   */
  public boolean add(final IDProvider currentElementToAdd) {
    if (!FeatureUtil.isTransportable(currentElementToAdd)) {
      throw new IllegalArgumentException("element " + AccessImplUtil.getElementLogString(currentElementToAdd) + " isn't transportable via content transport.");
    }

    // Runs before the lookups, so an add that later returns false or throws still marks the model
    // changed.
    clearCache();

    final Store.Type storeType = currentElementToAdd.getStore().getType();
    // Decides whether the release or current store of the user service is searched.
    final boolean release = calculateRelease();
    final Store store = _userService.getStore(storeType, release);

    if (currentElementToAdd instanceof Dataset) {
      final Dataset dataset = (Dataset)currentElementToAdd;
      // A dataset without a parent content node cannot be resolved, so it is skipped with false
      // instead of an exception.
      final Content2 content2 = dataset.getParent();
      if (content2 == null) {
        Logging.logDebug("no content2 node found for dataset '" + dataset + "' - skipping add ", LOGGER);
        return false;
      }

      final Entity currentEntity = dataset.getEntity();

      // explicitly search for the content2 node in the store of this model's userservice
      final Content2 historicalContent2 = (Content2)store.getStoreElement(content2.getId());

      if (historicalContent2 == null) {
        throw new ElementNotValidForFeatureException("could not add entity with '" + content2.getEntityType().getName()
                                                     + '#' + ContentUtil.getTechnicalId(currentEntity)
                                                     + "' related content2 node could not be found in '"
                                                     + (release ? "release" : "current")
                                                     + ' ' + storeType
                                                     + "' of userservice with revision '"
                                                     + getRevisionId() + '\'', content2);
      }

      final Schema schema = historicalContent2.getSchema();
      Entity entity = null;

      // an entity may be missing in the or session of this model's userservice,
      // in this case an exception is thrown.
      final KeyValue keyValue = currentEntity.getKeyValue();
      // The entity is found again by key value in the historical schema's session; a null key
      // value goes straight to the exception below.
      if (keyValue != null) {
        entity = schema.getSession(release).find(keyValue);
      }
      if (entity == null) {
        throw new ElementNotValidForFeatureException("entity with id '" + ContentUtil.getTechnicalId(currentEntity)
                                                     + "' not found in '"
                                                     + (release ? "release" : "current")
                                                     + "' orsession of userservice with revision '"
                                                     + getRevisionId() + '\'', schema, currentEntity);
      }

      // The gid is recorded under the historical node, not the caller's node.
      return addEntity(historicalContent2, entity);
    } else {
      // to get an element which exists in the new userservice and not the current userservice
      final IDProvider elementToAdd = store.getStoreElement(currentElementToAdd.getId());

      if (elementToAdd == null) {
        throw new ElementNotValidForFeatureException("element " + AccessImplUtil.getElementLogString(currentElementToAdd)
                                                     + " not found in '" + (release ? "release" : "current")
                                                     + ' ' + storeType
                                                     + "' of userservice with revision '" + getRevisionId() + '\'',
            currentElementToAdd);
      }

      return addStoreElement(storeType, elementToAdd);
    }
  }

  /**
   * Release is used only if the model asks for it and the project uses release; e.g. getRelease
   * true with useRelease false yields false and the current store.
   */
  private boolean calculateRelease() {
    return getRelease() && _userService.getProject().useRelease();
  }

  /**
   * A dataset is removed by its parent node and its entity gid; any other element is removed from
   * the element map, the project id set, the uid index and the node id set, and empty containers
   * are dropped so that a missing key always means none.
   */
  public boolean remove(final IDProvider toRemove) {
    clearCache();

    if (toRemove instanceof Dataset) {
      final Dataset dataset = (Dataset)toRemove;
      final Content2 content2 = dataset.getParent();
      if (content2 != null) {
        final UUID gid = dataset.getEntity().getGid();
        final List<UUID> entityGidsToRemove = Collections.singletonList(gid);
        // A dataset without a parent node falls through to the final false.
        return remove(content2, entityGidsToRemove);
      }
    } else {
      final Store.Type storeType = toRemove.getStore().getType();

      // store node ids
      final Map<Long, IDProvider> id2Entries = _store2Entries.get(storeType);
      if (id2Entries != null) {
        // Removal is by id, so the instance passed need not be the one stored.
        id2Entries.remove(toRemove.getId());

        if (toRemove instanceof ProjectIdProvider) {
          _projectIdElements.remove(((ProjectIdProvider)toRemove).getProjectId());
        }

        if (toRemove.hasUid()) {
          final Set<String> uids = _uidElements.get(toRemove.getUidType());
          if (uids != null) {
            uids.remove(toRemove.getUid());
            if (uids.isEmpty()) {
              _uidElements.remove(toRemove.getUidType());
            }
          }
        }

        if (id2Entries.isEmpty()) {
          _store2Entries.remove(storeType);
        }
      }

      // The return value comes from the node id set alone, not from the other indexes.
      final Collection<Long> storeNodeIds = _storeType2NodeIds.get(storeType);
      if (storeNodeIds != null) {
        final boolean removed = storeNodeIds.remove(toRemove.getId());
        if (storeNodeIds.isEmpty()) {
          _storeType2NodeIds.remove(storeType);
        }
        return removed;
      }
    }
    return false;
  }

  /**
   * Drops the whole entity source record of the node, whatever gids are given, then removes the
   * given gids; returns true if either step changed something.
   */
  public boolean remove(final Content2 content, final Collection<UUID> entityGidsToRemove) {
    final Long id = content.getLongID();
    boolean removed = _entitySourceEntities.remove(id) != null;
    // removeEntityGids is placed before removed so that it always runs; with the operands
    // reversed, || would skip it once removed is true.
    removed = removeEntityGids(content, entityGidsToRemove, _content2EntityGids.get(id)) || removed;

    return removed;
  }

  /**
   * uuids is the node's gid set; when null nothing happens and false is returned.
   */
  private boolean removeEntityGids(final Content2 content, final Collection<UUID> entityGidsToRemove, final Collection<UUID> uuids) {
    if (uuids != null) {
      // The node's own gid set is trimmed first, but only a change in the schema map below makes
      // the method return true.
      uuids.removeAll(entityGidsToRemove);
      if (uuids.isEmpty()) {
        _content2EntityGids.remove(content.getId());
      }

      final Schema schema = content.getSchema();
      final long schemaId = schema.getId();
      final Map<String, Collection<UUID>> entityType2Gids = _schemaId2EntypTypeGids.get(schemaId);
      if (entityType2Gids != null) {
        final String entityTypename = content.getTemplate().getEntityType().getName();
        final Collection<UUID> gids = entityType2Gids.get(entityTypename);
        if (gids != null) {
          // Empty sets cascade upward: an empty gid set removes its entity type entry, and an
          // empty type map removes the schema entry.
          final boolean removed = gids.removeAll(entityGidsToRemove);
          if (removed) {
            if (gids.isEmpty()) {
              entityType2Gids.remove(entityTypename);
              if (entityType2Gids.isEmpty()) {
                _schemaId2EntypTypeGids.remove(schemaId);
              }
            }
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * @param storeType
   *          necessary to get the correct map for the corresponding store
   * @param elementToAdd
   *          element taken from the store of this model's userservice.
   */
  private boolean addStoreElement(final Store.Type storeType, final IDProvider elementToAdd) {
    Collection<Long> storeNodes = _storeType2NodeIds.get(storeType);
    Map<Long, IDProvider> storeEntries = _store2Entries.get(storeType);

    // For the first element of a store type both maps are created together and no ancestor checks
    // are needed.
    if (storeNodes == null) {
      storeNodes = new HashSet<Long>();
      storeEntries = new HashMap<Long, IDProvider>();

      _storeType2NodeIds.put(storeType, storeNodes);
      _store2Entries.put(storeType, storeEntries);
    } else {
      // Already selected, so nothing changes and false is returned.
      if (storeNodes.contains(elementToAdd.getId())) {
        return false;
      }

      // An element below an already selected node is covered by it; e.g. with folder 10 selected,
      // adding page 15 whose parent is 10 returns false.
      for (IDProvider parent = elementToAdd.getParent(); parent != null; parent = parent.getParent()) {
        if (storeNodes.contains(parent.getId())) {
          return false;
        }
      }

      // check if there are entries which are children to the new entry
      // in this case remove children
      final Iterator<IDProvider> entryIter = storeEntries.values().iterator();
      while (entryIter.hasNext()) {
        IDProvider parent = entryIter.next();
        final long entryId = parent.getId();
        // The walk starts at the entry itself, which cannot match because the contains check above
        // already returned for an equal id.
        while (parent != null) {
          if (parent.getId() == elementToAdd.getId()) {
            entryIter.remove();
            // entryId is captured before the walk because the parent variable is reassigned while
            // climbing.
            storeNodes.remove(entryId);
          }
          parent = parent.getParent();
        }
      }
    }

    storeNodes.add(elementToAdd.getId());

    // additionally, remember the project id of the element.
    if (elementToAdd instanceof ProjectIdProvider) {
      // The inherited project id and uid indexes are filled alongside the node set; remove undoes
      // both.
      _projectIdElements.add(((ProjectIdProvider)elementToAdd).getProjectId());
    }
    // additionally, remember the uid of the element per uid type.
    if (elementToAdd.hasUid()) {
      Set<String> uids = _uidElements.get(elementToAdd.getUidType());
      if (uids == null) {
        uids = new HashSet<String>();
        _uidElements.put(elementToAdd.getUidType(), uids);
      }
      uids.add(elementToAdd.getUid());
    }

    // The element is stored only after all checks pass, so a rejected element leaves both maps
    // unchanged.
    storeEntries.put(elementToAdd.getId(), elementToAdd);
    return true;
  }

  /**
   * @param entity
   *          transported entity
   * @param content2
   *          the node of the corresponding schema which contains the entity
   */
  private boolean addEntity(final Content2 content2, final Entity entity) {
    clearCache();

    final UUID gid = entity.getGid();
    if (gid == null) {
      throw new IllegalArgumentException("Entity " + entity.getEntityType() + " ["
                                         + ContentUtil.getTechnicalId(entity)
                                         + "] has no gid. Entities without gid are not supported for feature transport.");
    }

    final Schema schema = content2.getSchema();
    final long schemaId = schema.getId();
    Map<String, Collection<UUID>> entityType2EntityGid = _schemaId2EntypTypeGids.get(schemaId);

    // If the entity with the gid was already added, ignore it.

    if (entityType2EntityGid == null) {
      entityType2EntityGid = new HashMap<String, Collection<UUID>>();
      _schemaId2EntypTypeGids.put(schemaId, entityType2EntityGid);
    }
    Collection<UUID> entities = entityType2EntityGid.get(content2.getTemplate().getEntityType().getName());
    if (entities == null) {
      entities = new HashSet<UUID>();
      entityType2EntityGid.put(content2.getTemplate().getEntityType().getName(), entities);
    }

    // if the entity isn't in the collection of stored entities,
    // it wasn't added yet.
    final boolean added = entities.add(gid);
    if (!added) {
      return false;
    }

    // The per-node gid map is inherited; remove(Content2, Collection) reads it back by node id.
    Collection<UUID> content2Gids = _content2EntityGids.get(content2.getId());
    if (content2Gids == null) {
      content2Gids = new HashSet<UUID>();
      _content2EntityGids.put(content2.getId(), content2Gids);
    }
    content2Gids.add(gid);

    return true;
  }

  /**
   * Records every dataset gid of the node as an entity source, then adds the datasets themselves;
   * returns true if any gid or dataset was new, so repeating the call for an unchanged node
   * returns false.
   */
  public boolean addEntitySource(final Content2 content) {
    final Long id = content.getLongID();
    Collection<UUID> gids = _entitySourceEntities.get(id);
    if (gids == null) {
      gids = new HashSet<UUID>();
      _entitySourceEntities.put(id, gids);
    }

    boolean changed = false;
    final Collection<Dataset> datasets = content.getDatasets();
    for (final Dataset dataset : datasets) {
      // |= does not short-circuit, so every gid is added even after the first change.
      changed |= gids.add(dataset.getEntity().getGid());
    }

    // All datasets of the node form one group, so addDatasets fetches them with a single bulk
    // query.
    changed |= addDatasets(Collections.singletonMap(content.getEntityType().toString(), datasets));
    return changed;
  }


  /**
   * Forgets only the source record; gids and datasets added through addEntitySource stay in the
   * model.
   */
  public boolean removeEntitySource(final Content2 content) {
    final Long id = content.getLongID();
    return _entitySourceEntities.remove(id) != null;
  }

  @Override
  public EnumMap<Store.Type, Collection<Long>> getStoreEntries() {
    // Returns the live map, so changes made by callers affect the model.
    return _storeType2NodeIds;
  }

  public Map<Long, Map<String, Collection<UUID>>> getEntities() {
    return _schemaId2EntypTypeGids;
  }

  @Override
  public boolean isChanged() {
    return _changed;
  }

  @Override
  public Map<Long, Collection<UUID>> getEntitySourceGids() {
    return _entitySourceEntities;
  }

  @Override
  protected boolean containsStoreNode(final Store.Type storeType, final long id) {
    // Checks only the exact id; a node covered by a selected ancestor is not reported.
    final Collection<Long> nodeIds = _storeType2NodeIds.get(storeType);
    return nodeIds != null && nodeIds.contains(id);
  }

  /**
   * The input is copied, so removing the datasets from the list leaves the caller's collection
   * untouched.
   */
  public boolean add(final Collection<IDProvider> inElementsToAdd) {
    clearCache();

    final Map<String, Collection<Dataset>> entity2Dataset = new HashMap<String, Collection<Dataset>>();
    final List<IDProvider> elementsToAdd = new ArrayList<IDProvider>(inElementsToAdd);
    final Iterator<IDProvider> iter = elementsToAdd.iterator();
    while (iter.hasNext()) {
      final IDProvider idProvider = iter.next();
      if (idProvider instanceof Dataset) {
        iter.remove();
        final Dataset dataset = (Dataset)idProvider;
        final String entityTypeName = dataset.getTableTemplate().getEntityType().getName();

        Collection<Dataset> datasets = entity2Dataset.get(entityTypeName);
        if (datasets == null) {
          datasets = new ArrayList<Dataset>();
          entity2Dataset.put(entityTypeName, datasets);
        }
        datasets.add(dataset);
      }
    }

    // Datasets are added first, grouped per entity type, then every other element is added one by
    // one through add.
    boolean changed = addDatasets(entity2Dataset);
    for (final IDProvider toAdd : elementsToAdd) {
      changed |= add(toAdd);
    }
    return changed;
  }

  /**
   * For each entity type, gathers the gids and takes a session from the first dataset with a
   * parent node, bulk-fetches the entities, then adds each dataset through add. A missing gid
   * throws before any dataset of that group is added, while earlier groups stay added.
   */
  private boolean addDatasets(final Map<String, Collection<Dataset>> entity2Dataset) {
    boolean changed = false;
    for (final Map.Entry<String, Collection<Dataset>> entry : entity2Dataset.entrySet()) {
      final List<UUID> gids = new ArrayList<UUID>();
      Session session = null;

      for (final Dataset dataset : entry.getValue()) {
        final Entity entity = dataset.getEntity();
        final UUID gid = entity.getGid();
        if (gid == null) {
          throw new IllegalArgumentException("dataset " + AccessImplUtil.getElementLogString(dataset) + " has no gid -> isn't transportable via content transport; will be skipped");
        }
        gids.add(gid);

        // Only the first dataset with a parent node supplies the session; all later datasets of
        // the group are fetched through that same session.
        if (session == null) {
          final Content2 content2 = dataset.getParent();
          if (content2 == null) {
            // A dataset without a parent node still contributes its gid to the fetch; add later
            // returns false for it.
            continue;
          }

          final Store.Type storeType = dataset.getStore().getType();
          final boolean release = calculateRelease();

          // to get an element which exists in the new userservice and not the current userservice
          final Content2 historicalContent2 = (Content2)_userService.getStore(storeType, release).getStoreElement(content2.getId());

          if (historicalContent2 == null) {
            throw new IllegalArgumentException("element " + AccessImplUtil.getElementLogString(dataset)
                                               + " not found in '" + (release ? "release" : "current") + ' ' + storeType
                                               + "' of userservice with revision '" + getRevisionId() + '\'');
          }

          final Schema schema = historicalContent2.getSchema();
          session = schema.getSession(release);
        }
      }

      // bulk fetch the entities up front so they need not be loaded one by one later on.
      if (session != null) {
        final List<Entity> entities = session.fetchEntities(entry.getKey(), gids);
        for (final Entity entity : entities) {
          if (entity != null) {
            entity.hashCode();
          }
        }
      }

      // Each dataset still goes through add, which resolves its node and entity in the model's
      // store.
      for (final Dataset dataset : entry.getValue()) {
        changed |= add(dataset);
      }
    }
    return changed;
  }

  @Override
  public String getFeatureName() {
    return _featureName;
  }

  @Override
  public FeatureCreationModelImpl clone() {
    try {
      // Object.clone is shallow, so the clone shares every map with this instance and changes made
      // through one show in the other.
      return (FeatureCreationModelImpl)super.clone();
    } catch (final CloneNotSupportedException e) {
      throw new RuntimeException(e); // should never happen
    }
  }

  @Override
  public void clearCache() {
    // Every add and remove that calls clearCache depends on this override to set the changed flag.
    super.clearCache();
    setChanged();
  }

  private void setChanged() {
    _changed = true;
  }

  @Override
  public Pair<Collection<FeatureModel.FeatureReference<?>>, Collection<FeatureModel.FeatureReference<?>>> getMissingReferences() {
    // Passes the resolved elements and the per-node gid map, so references are checked against the
    // model's own revision.
    return getMissingReferences(_store2Entries, _content2EntityGids, false);
  }

  public void setFeatureName(final String name) {
    _featureName = name;
    setChanged();
  }

  public void resetChanged() {
    _changed = false;
  }

  @Override
  public PropertiesTransportOptions configureGlobalPropertiesTransport() {
    final SpecialistsBroker broker = UserServiceDelegatingSpecialistsBroker.from(getUserService());
    // The broker is bound to the model's revision; if none is returned, an IllegalStateException
    // stops the call before the access check.
    final SpecialistsBroker revisionBasedBroker = broker.requireSpecialist(BrokerAgent.TYPE).getBroker(getRevisionId());
    if (revisionBasedBroker == null) {
      throw new IllegalStateException("Unable to aquire revision based broker from '" + broker + "' for revision " + getRevisionId());
    }
    // The access check runs before the base class configures anything, so a failing check leaves
    // the options unchanged.
    PropertiesTransportOptionsImpl.checkAccess(revisionBasedBroker);
    return super.configureGlobalPropertiesTransport();
  }

  @Override
  public void setGlobalExports(final EnumSet<PropertiesTransportOptions.ProjectPropertyType> types) {
    // Marks the model changed after the base class has stored the export types.
    super.setGlobalExports(types);
    setChanged();
  }
}
