/*
 * Builds a feature file on the server from the elements and entities named in FeatureParameters,
 * then optionally publishes it to a feature storage. call() connects to the project and resolves
 * element identifiers, schema entity identifiers and Content2 entity sources into one element list
 * and one per-schema entity map. It hands both to a FeatureCreator that writes the file. Progress
 * lives in a FeatureProgressImpl that is only touched under the progress sync object: the creator
 * reports counts back through the listener setters, and getProgress turns them into a percentage
 * and hands out a snapshot. The finally block marks the action finished and disconnects any opened
 * connection.
 */
package de.galbevo.firstspirit.server.feature;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.feature.ElementIdentifier;
import de.galbevo.firstspirit.access.feature.EntityIdentifier;
import de.galbevo.firstspirit.access.feature.FeatureParameters;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.feature.FeatureFile;
import de.galbevo.firstspirit.feature.FeatureStorage;
import de.galbevo.firstspirit.feature.SubConfigHandler;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.manager.DiscoveryManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.AbstractServerAction;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.ServerActionConnection;
import de.galbevo.firstspirit.server.feature.storage.FeaturePutStream;
import de.galbevo.firstspirit.server.feature.storage.FeatureStorageHandler;
import de.galbevo.firstspirit.server.feature.storage.PublishParameters;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.sessionmanagement.Session;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.firstspirit.store.access.feature.FeatureCreator;
import de.galbevo.firstspirit.store.access.feature.FeatureUtil;
import de.galbevo.firstspirit.store.access.io.ZipExportProgressListener;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * This class provides the creation of feature files.
 */
public class ServerFeatureCreator extends AbstractServerAction<FeatureProgressImpl, Boolean>
    implements Callable<Boolean>, ZipExportProgressListener
{
  /**
   * Used as the logging category for the Logging calls made during entity collection and
   * publishing.
   */
  public static final Class<ServerFeatureCreator> LOGGER = ServerFeatureCreator.class;

  /** The feature parameters. */
  private final FeatureParameters _parameters;

  /**
   * Storage the written file is published to; when null, call() skips publishing entirely.
   */
  private final FeatureStorage<? extends SubConfigHandler.Configuration> _storage;

  /** The file that is written. */
  private final File _file;

  /** The name of the action. */
  private final String _actionName;

  /** The current progress of this action. */
  private FeatureProgressImpl _progress;

  /**
   * Denominator for the percentage in updateProgress. The constructor seeds it from the requested
   * identifiers so getProgress works before call() runs; call() later replaces it with the
   * resolved count.
   */
  private int _maxProgressCount;

  /**
   * Constructs a new instance for the specified parameters and with the specified caller.
   *
   * @param host            the ManagerHost
   * @param callerSessionId the session ID of the caller
   * @param parameters      the feature parameters
   * @param featureFile     the feature file
   * @param file            the file to write
   * @param storage         the storage to publish to, may be <code>null</code>
   */
  ServerFeatureCreator(ManagerHost host, long callerSessionId, FeatureParameters parameters, FeatureFile featureFile, File file,
                       FeatureStorage<? extends SubConfigHandler.Configuration> storage) {
    // The project id comes from the parameters, so the base class keeps the same project that
    // call() later connects to.
    super(host, parameters.getProjectId(), callerSessionId);
    _parameters = parameters;
    _storage = storage;
    // The project is looked up here so an unknown id throws IllegalArgumentException when the
    // action is constructed; the DTO is used only to build the action name.
    ProjectDTO project = host.getManager(ProjectManager.class).getProject(parameters.getProjectId());
    if (project == null) {
      throw new IllegalArgumentException("Project with id " + parameters.getProjectId() + " not found");
    }
    _actionName = "Create feature '" + parameters.getFeatureName() + "' (" + project.getName() + " ID=" + project.getID() + ")";
    // Counts element identifiers plus the keys (schemas) of the entity identifier map, not the
    // individual entities in each collection.
    _maxProgressCount = _parameters.getElementIdentifiers().size() + _parameters.getEntityIdentifiers().size();
    _file = file;
    // Created under the same lock that every later read, write and snapshot uses.
    synchronized (getProgressSyncObject()) {
      _progress = new FeatureProgressImpl();
      _progress.setFeatureFile(featureFile);
    }
  }

  @Override protected String getServerLogPrefix() {
    return "";
  }

  /*
   * <i>Method from class:</i> <code>AbstractServerAction</code><br>
   * (non-Javadoc)
   */
  @Override protected FeatureProgressImpl getCurrentProgress() {
    return _progress;
  }

  /*
   * <i>Method from interface:</i> <code>Callable</code><br>
   * (non-Javadoc)
   */
  @Override public Boolean call() throws Exception {
    // Declared outside the try so the finally block can disconnect it even when connecting or
    // loading fails.
    ServerActionConnection store = null;
    try {
      setStarted();

      final Session session = getSession();

      store = new ServerActionConnection(_projectId, _callerSessionId, session.getUser(), getManagerProvider(), session.getIP());
      store.connect();
      Project project = store.getProject();
      if (project == null) throw new NullPointerException("Expected not null Project!");
      final UserService userService;
      // A revision id of -1 selects the current user service; any other value, including 0, is
      // passed as a revision id.
      if (_parameters.getRevisionId() != -1L) {
        userService = project.getUserService(_parameters.getRevisionId());
      } else {
        userService = project.getUserService();
      }

      // The creator gets the default user service, while individual elements may be loaded through
      // revision-specific services below.
      final FeatureCreator creator = new FeatureCreator(userService, _parameters.isRelease());

      // The creator reports entry, entity and byte counts back through this object, which feeds
      // them into _progress under the lock.
      creator.setProgressListener(this);

      final Collection<IDProvider> updateElements = new ArrayList<>();
      final Map<Schema, List<Entity>> updateEntities = new HashMap<>();

      log(LogLevel.INFO, "Loading update elements", true);
      for (ElementIdentifier identifier : _parameters.getElementIdentifiers()) {
        long id = identifier.getId();
        final long revisionId = identifier.getRevisionId();
        final UserService us;
        // Only a positive per-identifier revision overrides; 0 or negative falls back to the
        // default user service chosen above.
        if (revisionId > 0) {
          us = project.getUserService(revisionId);
        } else {
          us = userService;
        }
        IDProvider element = getElement(id, us, _parameters.isRelease(), identifier.getStoreType());
        // A missing element only produces a warning and is skipped, but a found element that
        // FeatureUtil rejects aborts the whole creation.
        if (element != null) {
          if (!FeatureUtil.isTransportable(element)) {
            throw new IllegalArgumentException("element " + AccessImplUtil.getElementLogString(element) + " not transportable via feature transport.");
          }
          identifier.update(element);
          updateElements.add(element);
        } else {
          log(LogLevel.WARN, "Element with id " + id + " not found", true);
        }
      }

      log(LogLevel.INFO, "Loading update entities", true);
      for (Map.Entry<ElementIdentifier, Collection<EntityIdentifier>> entry : _parameters.getEntityIdentifiers().entrySet()) {
        ElementIdentifier schemaIdent = entry.getKey();
        long id = schemaIdent.getId();
        // Schemas are always resolved through the default user service; the identifier's revision
        // id is not consulted here.
        Schema schema = (Schema) getElement(id, userService, _parameters.isRelease(), schemaIdent.getStoreType());
        if (schema != null) {
          schemaIdent.update(schema);
          de.galbevo.or.Session orSession = schema.getSession(_parameters.isRelease());
          de.galbevo.or.schema.Schema orSchema = schema.getOrSchema();
          final List<Entity> entities = new ArrayList<>();
          for (EntityIdentifier identifier : entry.getValue()) {
            EntityType entityType = orSchema.getEntityType(identifier.getEntityType());
            Entity entity = orSession.find(entityType, identifier.getGid());
            // Unlike missing elements, a missing entity or one without a gid fails the whole
            // action with IllegalArgumentException.
            if (entity == null) {
              throw new IllegalArgumentException("Entity of type '" + entityType + "' with gid '" + identifier.getGid() + "' not found.");
            }

            if (entity.getGid() == null) {
              throw new IllegalArgumentException("Entity  " + entity.getEntityType() +
                  " [" + ContentUtil.getTechnicalId(entity) + "] has no gid. Entities " +
                  "without gid are not supported for feature transport.");
            }
            entities.add(entity);
          }
          updateEntities.put(schema, entities);
        } else {
          // Logs the identifier object itself rather than the numeric id.
          log(LogLevel.WARN, "Schema with id " + entry.getKey() + " not found", true);
        }
      }

      for (ElementIdentifier identifier : _parameters.getEntitySourceIdentifiers()) {
        long id = identifier.getId();
        final long revisionId = identifier.getRevisionId();
        final UserService us;
        if (revisionId > 0) {
          us = project.getUserService(revisionId);
        } else {
          us = userService;
        }
        IDProvider element = getElement(id, us, _parameters.isRelease(), identifier.getStoreType());
        // Only Content2 sources contribute entities, namely all their datasets; other element
        // types are warned about and ignored.
        if (element instanceof Content2) {
          Content2 content2 = (Content2) element;
          Schema schema = content2.getSchema();
          // Reuses a list already built from explicit entity identifiers, so entities for the same
          // schema from both sources end up in one list.
          List<Entity> entities = updateEntities.get(schema);
          if (entities == null) {
            entities = new ArrayList<Entity>();
            updateEntities.put(schema, entities);
          }

          for (Dataset dataset : content2.getDatasets()) {
            Entity entity = dataset.getEntity();
            // The gid check runs on the dataset's current entity, before the toggle below may
            // substitute a historical one.
            if (entity.getGid() == null) {
              throw new IllegalArgumentException("Entity  " + entity.getEntityType() +
                  " [" + ContentUtil.getTechnicalId(entity) + "] has no gid. Entities " +
                  "without gid are not supported for feature transport.");
            }

            // With the toggle enabled, the entity returned by FeatureUtil.getHistoricalEntity is
            // added instead of the dataset's own. A null pair skips that dataset with only a debug
            // log.
            if (TsFeatures.CORE_12455.isEnabled()) {
              Pair<Content2, Entity> pair =
                  FeatureUtil.getHistoricalEntity(content2.getStore(), dataset, _parameters.isRelease());
              if (pair == null) {
                Logging.logDebug("no content2 node found for dataset '" + dataset + "' - skipping add ", LOGGER);
              } else {
                entities.add(pair.getValue());
              }
            } else {
              entities.add(entity);
            }
          }
        } else if (element != null) {
          log(LogLevel.WARN, "Unknown entity source type: " + element.getClass(), true);
        } else {
          log(LogLevel.WARN, "Element with id " + id + " not found", true);
        }
      }

      // Recomputed from what was actually resolved, so skipped elements no longer count. Example:
      // 5 element identifiers with 1 missing, and entities in 2 schemas, gives 4 + 2 = 6.
      _maxProgressCount = updateElements.size() + updateEntities.size();

      for (IDProvider element : updateElements) {
        creator.addElement(element);
      }

      for (Map.Entry<Schema, List<Entity>> entry : updateEntities.entrySet()) {
        creator.addEntities(entry.getKey(), entry.getValue());
      }

      log(LogLevel.INFO, "Writing feature file", true);
      // The file must be complete before publishing, because PublishParameters is built from
      // _file.
      creator.writeUpdateFile(_parameters, _file);

      // A publish exception is logged and rethrown, so call() fails even though the file was
      // already written. A null session, by contrast, is only logged and creation still succeeds.
      if (_storage != null) {
        log(LogLevel.INFO, "publishing feature to storage '" + _storage + '\'', true);
        try {
          final FileSystem<? extends FileHandle> fileSystem = _storage.getFileSystem();
          
          final ServerManager serverManager = getManagerProvider().getManager(ServerManager.class);
          final DiscoveryManager discoveryManager = getManagerProvider().getManager(DiscoveryManager.class);
          
          // The server's symbolic host name is handed to the storage handler together with the
          // user id and this server's discovery information.
          final String symbolicHostName = serverManager.getProperty("SYMBOLIC_HOSTNAME");
          
          if (getSession() == null) {
            Logging.logError("publishing feature failed: session is null", LOGGER);
          } else {
            final FeatureStorageHandler featureStorageHandler =
                FeatureStorageHandler.create(symbolicHostName, getSession().getUser().getId(),
                    discoveryManager.getOwnServerInformation(), fileSystem);
            
            final PublishParameters parameters =
                new PublishParameters(_file, _parameters, getProject().getName());
            
            final FeaturePutStream progressStream = featureStorageHandler.preparePublish(parameters);
            progressStream.process();
            
            log(LogLevel.INFO, "feature successfully published", true);
          }
        } catch (Exception e) {
          log("publishing feature failed", e);
          throw e;
        }
      }
      log(LogLevel.INFO, "Creating feature finished", true);
      // Requires the FeatureFile given to the constructor to be a FeatureFileImpl. Snapshots from
      // getProgress share this same feature file reference, so they also see the final length.
      synchronized (getProgressSyncObject()) {
        ((FeatureFileImpl)_progress.getFeatureFile()).setLength(_file.length());
      }
      return Boolean.TRUE;
    } catch (Throwable e) {
      log(LogLevel.ERROR, e.toString(), true);
      log("Error creating feature - " + e, e);
      if (e instanceof Exception) {
        throw (Exception) e;
      }
      throw new IllegalStateException("Error creating feature - " + e, e);
    } finally {
      // Runs on success and failure alike, so pollers always see a finished progress.
      setFinished();
      synchronized (getProgressSyncObject()) {
        _progress.setFinished(true);
      }
      if (store != null) {
        store.disconnect();
      }
    }
  }

  /*
   * <i>Method from class:</i> <code>ServerAction</code><br>
   * (non-Javadoc)
   */
  @Override public String getActionName() {
    return _actionName;
  }

  /*
   * <i>Method from interface:</i> <code>ServerAction</code><br>
   * (non-Javadoc)
   */
  @Override public Callable<Boolean> getCallable() {
    return this;
  }

  /*
   * <i>Method from class:</i> <code>ServerAction</code><br>
   * (non-Javadoc)
   */
  @Override public FeatureProgressImpl getProgress() {
    // Recomputes the percentage, returns the current object and continues with a copy. Later
    // listener updates therefore never change a snapshot already handed out, apart from the shared
    // feature file.
    synchronized (getProgressSyncObject()) {
      updateProgress();
      FeatureProgressImpl result = _progress;
      _progress = new FeatureProgressImpl(_progress);
      return result;
    }
  }

  /*
   * <i>Method from interface:</i> <code>ServerAction</code><br>
   * (non-Javadoc)
   */
  @Override public void cleanUp() {
    // nothing to do
  }

  /**
   * Updates the element count of the progress.
   *
   * @param counter the element count
   */
  public void setEntryCount(final int counter) {
    // Each public listener setter delegates to a private method that takes the progress lock
    // before writing.
    setProgressElementCount(counter);
  }

  /**
   * Updates the entity count of the progress.
   *
   * @param counter the entity count
   */
  public void setEntityCount(final int counter) {
    setProgressEntityCount(counter);
  }

  /**
   * Updates the byte count of the progress.
   *
   * @param bytes the byte count
   */
  public void setByteCount(final long bytes) {
    setProgressByteCount(bytes);
  }

  /**
   * Sets the entry count in the progress.
   *
   * @param elementCount the entry count
   */
  private void setProgressElementCount(int elementCount) {
    synchronized (getProgressSyncObject()) {
      _progress.setElementCount(elementCount);
    }
  }

  private void setProgressEntityCount(int entityCount) {
    synchronized (getProgressSyncObject()) {
      _progress.setEntityCount(entityCount);
    }
  }

  /**
   * Sets the byte count in the progress.
   *
   * @param byteCount the byte count
   */
  private void setProgressByteCount(long byteCount) {
    synchronized (getProgressSyncObject()) {
      _progress.setByteCount(byteCount);
    }
  }

  /**
   * Updates the progress information according to the current progress of
   * the creator.
   */
  private void updateProgress() {
    synchronized (getProgressSyncObject()) {
      // Example: 3 entries and 1 entity reported against a maximum of 8 give 0.5, stored as 50.
      // With a maximum of 0 and nothing reported, 0/0f is NaN and Math.round yields 0.
      float progress = (_progress.getElementCount() + _progress.getEntityCount()) / (float) _maxProgressCount;
      _progress.setProgress(Math.round(progress * 100f));
    }
  }

  /**
   * Returns the store element with the given ID.
   *
   * @param id the ID of the element
   * @return the element or <code>null</code>
   */
  static private IDProvider getElement(long id, UserService userService, boolean release, Store.Type storeType) {
    // The release flag chooses between the release and the current store; callers treat a null
    // result as "not found".
    final Store store = userService.getStore(storeType, release);
    final IDProvider element = store.getStoreElement(id);
    if (element != null) {
      return element;
    }
    return null;
  }
}
