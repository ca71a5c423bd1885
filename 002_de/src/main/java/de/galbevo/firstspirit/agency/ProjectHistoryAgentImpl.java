/*
 * Walks a project's repository revisions in batches of up to 100 and turns each modifying revision
 * into the store elements and datasets it touched, handed out through a lazy iterator.
 * getElementHistory gives every iteration its own RevisionRequestor, which moves an upper revision
 * bound down toward the first complete revision and refills its queue only when the queue runs
 * empty. For content commits, the entities of a whole batch are first registered in an
 * EntityBulkRequest so that each schema and entity type is loaded with one list query. They are
 * then resolved and mapped to datasets through the DatasetAgent cache shared by all iterations.
 * Each element or entity is queued at most once per iteration.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Cache;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.BasicElementInfo;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.storage.BasicElementInfoOperationImpl;
import de.galbevo.firstspirit.storage.ContentOperation;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.storage.RevisionFilter;
import de.galbevo.firstspirit.storage.RevisionMetaData;
import de.galbevo.firstspirit.storage.RevisionOperation;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.or.EntityInfo;
import de.galbevo.or.EntityList;
import de.galbevo.or.Session;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.KeyValue;
import de.galbevo.storage.File;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ProjectHistoryAgentImpl implements ProjectHistoryAgent {

  /**
   * Only the class is kept here; it is passed to every Logging call in this file.
   */
  private static final Class<ProjectHistoryAgentImpl> LOGGER = ProjectHistoryAgentImpl.class;
  /**
   * Elements with one of these node tags are skipped by offerElements and never queued.
   */
  private static final List<String> IGNORE_NODE_TAGS = Arrays.asList("BODY", "GCA_BODY", "SECTION", "GCA_SECTION");

  private final Project _project;
  private final DatasetAgent _datasetAgent;

  public ProjectHistoryAgentImpl(Project project) {
    _project = project;
    _datasetAgent = new DatasetAgent();
  }

  @Override
  public Iterable<IDProvider> getElementHistory() {
    // A new RevisionRequestor per iterator() call means each iteration restarts from the latest
    // closed revision with an empty queue and an empty seen-list, while the DatasetAgent and its
    // cache are shared by all iterations.
    return new Iterable<IDProvider>() {
      @Override
      public Iterator<IDProvider> iterator() {
        return new RevisionRequestor(_project, _datasetAgent);
      }
    };
  }

  /**
   * Maps an entity to its Dataset by finding the content node whose table template uses the
   * entity's type, remembering that node per schema id and entity type name.
   */
  private static class DatasetAgent {

    private final Cache<Pair<Long, String>, Content2> _cache;

    private DatasetAgent() {
      _cache = Cache.Factory.create(true);
    }

    public Dataset getDataset(UserService userService, Schema schema, Entity entity) {
      final long schemaId = schema.getId();
      final EntityType entityType = entity.getEntityType();
      final Pair<Long, String> key = Pair.create(schemaId, entityType.getName());

      // A cached node that has since been deleted is evicted and the search below runs again, so a
      // deleted node is never used to build a dataset.
      Content2 cached = _cache.get(key);
      if (cached != null) {
        if (!cached.isDeleted()) {
          return cached.getDataset(entity);
        }
        _cache.remove(key);
      }

      Store contentstore = userService.getStore(Store.Type.CONTENTSTORE, false);
      // Searches all table templates under the schema, recursively; the first one whose entity
      // type matches and that has a content node wins and is cached. If none has one, null is
      // returned and nothing is cached, so the next call searches again.
      for (TableTemplate template : schema.getChildren(TableTemplate.class, true)) {
        if (template.getEntityType().equals(entityType)) {
          Content2 content2 = ContentUtil.findContent(contentstore, template.getId());
          if (content2 != null) {
            _cache.set(key, content2);
            return content2.getDataset(entity);
          }
        }
      }
      return null;
    }
  }

  /**
   * Collects entity ids for one batch of revisions and loads them lazily with one list query per
   * schema and entity type. It lives only for one batch in ensureNext, so loaded entities are not
   * kept across batches.
   */
  private static class EntityBulkRequest {

    private final UserService _userService;
    // Schema ID -> RequestControl
    private final Map<Long, RequestControl> _control;

    EntityBulkRequest(UserService userService) {
      _userService = userService;
      _control = new HashMap<Long, RequestControl>();
    }

    public void request(final EntityInfo entity) {
      // enqueue the entity of the provided info
      getRequestControl(entity).getCache(entity.getEntityTypeName()).request(entity.getEntityId());
    }

    public Entity find(final EntityInfo entity) {
      // find the related request control of the provided info
      final RequestControl control = getRequestControl(entity);
      // check if there are some requests waiting for this type
      final RequestControl.EntityCache cache = control.getCache(entity.getEntityTypeName());
      // Only an id still waiting triggers a query, and that query drains every pending id of this
      // type. Example: with ids 5, 7 and 9 pending, find(7) loads all three, and a later find(9)
      // is answered from the map without a query.
      if (cache.isPending(entity.getEntityId())) {
        final List<KeyValue> keyValues = cache.removePending();
        if (!keyValues.isEmpty()) {
          // create a bulk request and push the response into the cache
          TemplateStoreRoot store = (TemplateStoreRoot) _userService.getStore(Store.Type.TEMPLATESTORE, false);
          // If the schema can't be found, the drained ids are dropped and find returns null for
          // them.
          Schema schema = (Schema) store.getStoreElement(entity.getSchemaId());
          if (schema != null) {
            Session session = schema.getSession();
            // execute the bulk request
            EntityList entityList = session.createEntityList(keyValues);
            // Each entry is handled on its own; a missing or failing entry only leaves that id
            // without an entity, which the caller sees as null.
            for (int index = 0; index < entityList.size(); ++index) {
              try {
                Entity entry = entityList.get(index);
                if (entry != null) {
                  cache.setEntity(entry);
                } else {
                  KeyValue keyValue = entityList.getKeyValue(index);
                  Logging.logDebug(keyValue + " not found", LOGGER);
                }
              } catch (Exception e) {
                // do nothing - caller has to handle null
              }
            }
          }
        }
      }
      // return whatever the cache can offer for this entity ID
      return cache.getEntity(entity.getEntityId());
    }

    // request control for all entity types of a used schema ID
    private RequestControl getRequestControl(EntityInfo entity) {
      // Creates the control for a schema id on first use, so request and find for the same schema
      // share one control.
      RequestControl control = _control.get(entity.getSchemaId());
      if (control == null) {
        _control.put(entity.getSchemaId(), control = new RequestControl());
      }
      return control;
    }

    // request control for all entity types of a used schema ID
    private static class RequestControl {

      private final Map<String, EntityCache> _entityTypes;

      private RequestControl() {
        _entityTypes = new HashMap<String, EntityCache>();
      }

      /**
       * Creates the cache for a type name on first use, so request and a later find for the same
       * schema and type share one EntityCache.
       */
      public EntityCache getCache(String entityTypeName) {
        EntityCache entityType = _entityTypes.get(entityTypeName);
        if (entityType == null) {
          _entityTypes.put(entityTypeName, entityType = new EntityCache(entityTypeName));
        }
        return entityType;
      }

      // cache for one entity type of a used schema ID
      private static class EntityCache {

        private final String _entityType;
        /**
         * _pending holds ids waiting for the next bulk query, _entities the loaded ones; request
         * adds an id only while it is in neither.
         */
        private final List<Long> _pending;
        private final Map<Long, Entity> _entities;

        EntityCache(String entityType) {
          _entityType = entityType;
          _pending = new ArrayList<Long>();
          _entities = new HashMap<Long, Entity>();
        }

        public void request(long entityId) {
          if (!_entities.containsKey(entityId) && !_pending.contains(entityId)) {
            _pending.add(entityId);
          }
        }

        /**
         * Turns every pending id into a key of this entity type and empties the list, so each id
         * goes into one query only, even if that query does not return it.
         */
        public List<KeyValue> removePending() {
          List<KeyValue> keyValues = new ArrayList<KeyValue>();
          for (Long entityId : _pending) {
            keyValues.add(new KeyValue(_entityType, entityId));
          }
          _pending.clear();
          return keyValues;
        }

        public boolean isPending(long entityId) {
          return !_entities.containsKey(entityId) && _pending.contains(entityId);
        }

        /**
         * Stores under the entity's technical id, while getEntity and isPending are called with
         * the EntityInfo id, so a hit needs the two to agree.
         */
        public void setEntity(Entity entity) {
          long entityId = ContentUtil.getTechnicalId(entity);
          _entities.put(entityId, entity);
        }

        public Entity getEntity(long entityId) {
          return _entities.get(entityId);
        }
      }
    }
  }

  /**
   * Iterator that fills _queue batch by batch from the newest revisions downward; _loaded records
   * which entities and elements were already handled in this iteration.
   */
  private static class RevisionRequestor implements Iterator<IDProvider> {
    private static final int TUPLE_SIZE = 100;

    private final RepositoryManager _repository;
    private final ConcurrentLinkedQueue<IDProvider> _queue;
    private final List<String> _loaded;

    private final Project _project;
    private final DatasetAgent _datasetAgent;

    /**
     * _bottom is the first complete revision and stays fixed; _top is the highest revision id not
     * yet fetched and moves down after each batch. A _top of 0 after a failed constructor lookup
     * stops the loop in ensureNext at once.
     */
    private Revision _bottom;
    private long _top;

    RevisionRequestor(Project project, DatasetAgent datasetAgent) {
      _project = project;
      _datasetAgent = datasetAgent;
      _queue = new ConcurrentLinkedQueue<IDProvider>();
      _loaded = new ArrayList<String>();
      _project.getFirstCompleteRevision().getId();
      ServerConnection connection = (ServerConnection) project.getUserService().getConnection();
      _repository = connection.getManager(RepositoryManager.class);
      try {
        _bottom = _project.getFirstCompleteRevision();
        _top = _repository.getLatestClosedRevision(_project.getId()).getId();
      } catch (IOException e) {
        // top stays initialized with 0 - this will basically deactivate this iterator
      }
    }

    @Override
    public boolean hasNext() {
      // hasNext may fetch and process whole batches before it answers, and can throw the IOError
      // raised by getRevisions.
      ensureNext();
      return !_queue.isEmpty();
    }

    @Override
    public IDProvider next() {
      ensureNext();
      // ensureNext has already run, so an empty poll means the revisions are exhausted.
      IDProvider next = _queue.poll();
      if (next == null) {
        throw new NoSuchElementException();
      }
      return next;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }

    private void ensureNext() {
      // Keeps fetching while nothing is queued and revisions between _bottom and _top remain; a
      // batch whose revisions yield no queued element simply leads to the next batch.
      while (_queue.isEmpty() && _bottom != null && _top > 0 && _bottom.getId() < _top) {
        List<Revision> revisions = getRevisions(_bottom, _top, TUPLE_SIZE);
        if (!revisions.isEmpty()) {
          // set top to last entry of revisions - 1 for next call
          _top = revisions.get(revisions.size() - 1).getId() - 1;
          // create a bulk request to combine all changes of this tuple
          final EntityBulkRequest entityBulkRequest = new EntityBulkRequest(_project.getUserService());
          // pre-load the entity bulk request
          for (Revision revision : revisions) {
            // Every entity id of the batch is registered before the first find in process, so each
            // schema and type needs only one query per batch.
            prepareEntityBulkRequest(revision, entityBulkRequest);
          }
          // process the current revision tuple
          for (Revision revision : revisions) {
            process(revision, entityBulkRequest);
          }
          // requestor now has at least one element in its queue for iteration, or it will try another tuple
        } else {
          // An empty batch sets _top to _bottom's id, which fails the loop condition and ends the
          // iteration.
          _top = _bottom.getId(); // new top is old bottom, which ends the iteration
        }
      }
    }

    private void prepareEntityBulkRequest(Revision revision, EntityBulkRequest bulkCurrent) {
      try {
        RevisionMetaData metaData = revision.getMetaData();
        RevisionOperation<?> operation = metaData.getOperation();
        // Only content commits carry entity lists; deleted entities are not preloaded because
        // process reads them at an older revision one by one.
        if (operation != null && operation.getType() == RevisionOperation.OperationType.CONTENT_COMMIT) {
          ContentOperation contentOperation = (ContentOperation) operation;
          prepareEntityBulkRequest(bulkCurrent, contentOperation.getChangedEntities());
          prepareEntityBulkRequest(bulkCurrent, contentOperation.getCreatedEntities());
          prepareEntityBulkRequest(bulkCurrent, contentOperation.getReleasedEntities());
        }
      } catch (IOException e) {
        Logging.logError("Failed to retrieve revision meta data", e, LOGGER);
      } catch (Exception e) {
        Logging.logDebug("Processing revision failed: " + revision, e, LOGGER);
      }
    }

    private void prepareEntityBulkRequest(EntityBulkRequest entityBulkRequest, Collection<EntityInfo> entityInfos) {
      for (EntityInfo info : entityInfos) {
        // Example: schema 12, type news, id 345 gives "12-news-345". Entities already queued in an
        // earlier batch are not requested again; nothing is added to _loaded here, offerEntities
        // does that.
        String identifier = info.getSchemaId() + "-" + info.getEntityTypeName() + '-' + info.getEntityId();
        if (_loaded.contains(identifier)) {
          continue;
        }
        entityBulkRequest.request(info);
      }
    }

    private void process(Revision revision, EntityBulkRequest bulkCurrent) {
      try {
        RevisionMetaData metaData = revision.getMetaData();
        RevisionOperation<?> operation = metaData.getOperation();
        if (operation != null && operation.getType() == RevisionOperation.OperationType.CONTENT_COMMIT) {
          ContentOperation contentOperation = (ContentOperation) operation;

          final UserService userService = _project.getUserService();

          offerEntities(userService, contentOperation.getChangedEntities(), bulkCurrent);
          offerEntities(userService, contentOperation.getCreatedEntities(), bulkCurrent);
          offerEntities(userService, contentOperation.getReleasedEntities(), bulkCurrent);

          // also maintain deletions
          Collection<EntityInfo> deletedEntities = contentOperation.getDeletedEntities();
          if (deletedEntities != null && !deletedEntities.isEmpty()) {
            // Deleted entities are read through a user service at the revision before the deletion
            // and fetched one by one, not through the bulk request.
            UserService revUserService = _project.getUserService(revision.getId() - 1);
            offerEntities(revUserService, deletedEntities, null);
          }
        } else if (operation instanceof BasicElementInfoOperationImpl) {
          // Element operations report their elements directly; the delete flag lets offerElements
          // fall back to the revision before the deletion.
          offerElements(((BasicElementInfoOperationImpl) operation).getElements(),
              operation.getType() == RevisionOperation.OperationType.DELETE);
        } else {
          // TODO do we need content operations declaring changed / created / released entities, too?
          offerElements(metaData.getChangedStoreElements().keySet(),
              operation != null && operation.getType() == RevisionOperation.OperationType.DELETE);
        }
      } catch (IOException e) {
        Logging.logError("Failed to retrieve revision meta data", e, LOGGER);
      } catch (Exception e) {
        Logging.logDebug("Processing revision failed: " + revision, e, LOGGER);
      }
    }

    private List<Revision> getRevisions(Revision lowerRevision, long upperRevisionId, int maxCount) {
      try {
        // Takes the revision file nearest to the upper id and asks for at most maxCount revisions
        // from there down to the bottom revision's creation time, filtered by MODIFY_FILTER. An
        // IOException is rethrown as an unchecked IOError that reaches hasNext or next.
        File revisionFile = _repository.getNearestFile(_project.getId(), upperRevisionId, Types.REVISION, 1L);
        return new ArrayList<Revision>(_repository.getRevisions(_project.getId(), revisionFile, lowerRevision.getCreationTime(), maxCount,
            RevisionFilter.MODIFY_FILTER));
      } catch (IOException e) {
        throw new IOError(e);
      }
    }

    private void offerEntities(final UserService userService, Collection<EntityInfo> entityInfos, EntityBulkRequest bulkRequest) {
      TemplateStoreRoot store = (TemplateStoreRoot) userService.getStore(Store.Type.TEMPLATESTORE, false);
      for (EntityInfo info : entityInfos) {
        String identifier = info.getSchemaId() + "-" + info.getEntityTypeName() + '-' + info.getEntityId();
        if (_loaded.contains(identifier)) {
          continue;
        }
        // The identifier is marked before the lookup, so an entity whose schema, entity or dataset
        // is missing is not tried again in later revisions of this iteration.
        _loaded.add(identifier);
        Schema schema = (Schema) store.getStoreElement(info.getSchemaId());
        if (schema != null) {
          Session session = schema.getSession();
          Entity entity;
          if (bulkRequest != null) {
            // preloaded bulk data
            entity = bulkRequest.find(info);
          } else {
            // on demand loading without bulk data
            entity = session.find(info.getEntityTypeName(), info.getEntityId());
          }
          if (entity != null) {
            // Entities without a matching content node yield null here and are not queued.
            Dataset dataset = _datasetAgent.getDataset(userService, schema, entity);
            if (dataset != null) {
              _queue.offer(dataset);
            }
          }
        }
      }
    }

    private void offerElements(Collection<BasicElementInfo> elementInfos, boolean deleteOperation) {
      UserService userService = _project.getUserService();
      for (BasicElementInfo info : elementInfos) {
        if (IGNORE_NODE_TAGS.contains(info.getNodeTag())) {
          continue;
        }
        // Elements are deduplicated by node id alone, a string without dashes, so it never matches
        // an entity identifier.
        String identifier = String.valueOf(info.getNodeId());
        if (_loaded.contains(identifier)) {
          continue;
        }
        _loaded.add(identifier);
        try {
          Store store = userService.getStore(info.getStoreType(), false);
          IDProvider element = store.getStoreElement(info.getNodeId());
          if (element != null) {
            _queue.offer(element);
          } else if (deleteOperation) {
            // deleted elements are looked up in the revision before the deletion
            UserService oldUserService = _project.getUserService(info.getRevisionId() - 1);
            Store oldStore = oldUserService.getStore(info.getStoreType(), false);
            IDProvider oldElement = oldStore.getStoreElement(info.getNodeId());
            if (oldElement != null) {
              _queue.offer(oldElement);
            }
          }
        } catch (Exception e) {
          // A failed lookup only drops this element; the loop continues with the next one.
          Logging.logDebug("Getting element failed: " + info, e, LOGGER);
        }
      }
    }
  }
}
