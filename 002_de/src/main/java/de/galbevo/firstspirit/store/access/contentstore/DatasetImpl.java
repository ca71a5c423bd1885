/*
 * Wraps one database row (an Entity of the table template's entity type) as a content-store
 * element and adapts it to the store-element, data-provider, revision and workflow interfaces.
 * Derived state (the legacy Data view, the current and release revisions, a lazily built history
 * and a snippet provider) is cached in fields and dropped by clearCachedData whenever the entity
 * is swapped, saved, refreshed or its validFrom timestamp moves. Writes go through the entity's
 * Session: save checks rules, runs save hooks, locks if needed and commits, while release and
 * delete commit in a similar way; each then tells the content store so its listeners are informed.
 * The owning Content2 and the table template are resolved lazily through the UserService, and most
 * permission and child-tree mutators either do nothing or throw UnsupportedOperationException.
 */
package de.galbevo.firstspirit.store.access.contentstore;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoError;
import de.galbevo.common.tools.Strings;
import de.galbevo.common.util.ElementProvider;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.Listable;
import de.galbevo.common.util.NullSafe;
import de.galbevo.common.util.Objects;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.BaseContextImpl;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.Principal;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.ReferenceNotFoundException;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.database.SchemaNotFoundException;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.ElementMovedException;
import de.galbevo.firstspirit.access.store.ExportHandler;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.ImportHandler;
import de.galbevo.firstspirit.access.store.LanguageInfo;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Previewable;
import de.galbevo.firstspirit.access.store.PreviewableProvider;
import de.galbevo.firstspirit.access.store.SaveHook;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.ContentWorkflowable;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.contentstore.DatasetLockManager;
import de.galbevo.firstspirit.access.store.contentstore.DatasetProvider;
import de.galbevo.firstspirit.access.store.contentstore.gom.list.EntityFormData;
import de.galbevo.firstspirit.access.store.pagestore.DataProvider;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TemplateProvider;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowPermission;
import de.galbevo.firstspirit.agency.ContextAgent;
import de.galbevo.firstspirit.agency.ElementValidationReportsException;
import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.MultiFormValidationReport;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.client.gui.tree.store.contentstore.MockEntity;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.rules.ContainerType;
import de.galbevo.firstspirit.forms.rules.Rule;
import de.galbevo.firstspirit.forms.rules.Rules;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.server.DatasetLockEntry;
import de.galbevo.firstspirit.server.LockManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.reference.ReferenceUtil;
import de.galbevo.firstspirit.storage.Contrast;
import de.galbevo.firstspirit.storage.DummyRevision;
import de.galbevo.firstspirit.storage.HistoryProvider;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.storage.StructureChange;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;
import de.galbevo.firstspirit.store.access.DataUtil;
import de.galbevo.firstspirit.store.access.DefaultStoreRoot;
import de.galbevo.firstspirit.store.access.ElementsValidationCollector;
import de.galbevo.firstspirit.store.access.FsSessionAware;
import de.galbevo.firstspirit.store.access.PermissionMap;
import de.galbevo.firstspirit.store.access.SaveableStoreElement;
import de.galbevo.firstspirit.store.access.StoreElements;
import de.galbevo.firstspirit.store.access.VirtualStoreElement;
import de.galbevo.firstspirit.store.access.templatestore.SnippetSupport;
import de.galbevo.firstspirit.store.snippets.SnippetProvider;
import de.galbevo.firstspirit.store.snippets.SnippetProviderImpl;
import de.galbevo.or.ConcurrentChangeException;
import de.galbevo.or.Session;
import de.galbevo.or.impl.EntityImpl;
import de.galbevo.or.impl.OrUtil;
import de.galbevo.or.query.Select;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.Identifier;
import de.galbevo.or.schema.KeyValue;
import de.galbevo.or.schema.TemporalIdentifier;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipFile;

public class DatasetImpl implements Dataset, VirtualStoreElement, SaveableStoreElement, PreviewableProvider,
    SnippetSupport, TemplateProvider<TableTemplate>, FsSessionAware, ContentWorkflowable
{
  /**
   * Root element name written by _toXml around the ENTRY elements.
   */
  public static final String TAG_NAME = "DATASET";

  /**
   * Sentinel returned by getRevision(Entity, boolean) when the entity has no temporal identifier
   * or no released version exists; getReleaseRevision compares against it by identity and turns it
   * into null.
   */
  private static final Revision DUMMY_REVISION = new DummyRevision(-1L, "", "dummy");
  /**
   * A Class, not a logger instance; every Logging call in this class passes it as the logging
   * category.
   */
  private static final Class<?> LOGGER = DatasetImpl.class;
  private final UserService _userService;
  private final EntityType _entityType;
  private final String _tableTemplateUid;
  /**
   * Filled lazily by _getHistory and reset to null by clearCachedData, save and release, so the
   * next history request rebuilds it from the session.
   */
  private final AtomicReference<History> _history;
  /**
   * Fixed at construction from the entity's session; it selects the release or working store in
   * every store lookup and makes isReadOnly return true.
   */
  private final boolean _release;
  /**
   * Not final: setEntity replaces it, and save swaps a MockEntity for its real entity.
   */
  private Entity _entity;
  /**
   * Three states: null means not resolved yet; a reference holding null means resolved but no
   * content found; otherwise it holds the owning content. setEntity can reset it to null to force
   * a new lookup.
   */
  private AtomicReference<Content2> _content;
  private Data _data;
  /**
   * Template revision id at which _data was fetched; -1 after clearCachedData, so getData
   * refetches once any template revision is known.
   */
  private long _dataTemplateRevision;
  private Revision _currentRevision;
  private Revision _releaseRevision;
  /**
   * validFrom of the entity when _data was last fetched; -1 means no snapshot, which isUpToDate
   * treats as current.
   */
  private long _lastDataUpdate;

  /**
   * Soft reference, so the garbage collector may drop the provider under memory pressure;
   * asRevisionProvider then builds a new one.
   */
  private SoftReference<ElementProvider<Revision>> _elementProvider;

  /**
   * Built on the first getSnippetProvider call and kept until clearCachedData, whatever context
   * later callers pass.
   */
  private SnippetProvider _snippetProvider;

  /**
   * Takes the user service and table template from the given content and records that content as
   * the owner.
   */
  public DatasetImpl(final Content2 content, final Entity entity) {
    this(content.getStore().getUserService(), content.getTemplate(), entity, content);
  }

  /**
   * No owner is recorded, so getContent looks one up on first use.
   */
  public DatasetImpl(final UserService userService, final TableTemplate template, final Entity entity) {
    this(userService, template, entity, null);
  }

  /**
   * Only the template's uid and entity type are kept, not the template object; getTableTemplate
   * looks it up again on each call.
   */
  private DatasetImpl(final UserService userService, final TableTemplate template, final Entity entity, Content2 content) {
    _userService = userService;

    _tableTemplateUid = template.getUid();
    _entityType = template.getEntityType();

    _entity = entity;

    if (content != null) {
      _content = new AtomicReference<Content2>(content);
    }

    // Release mode follows the session the entity was loaded from.
    _release = _entity.getSession().isRelease();

    _history = new AtomicReference<History>();

    // Puts every cache field into its empty state (null or -1) so the first reads load fresh
    // values.
    clearCachedData();
  }

  /* ------------------------------------------*/
  /* ---- TemplateProvider -------------------*/
  /* ------------------------------------------*/
  @Override
  public TableTemplate getTableTemplate() {
    // Looked up by uid in the template store that matches this dataset's release mode; a missing
    // template is a hard error naming the uid, the entity identifier and the project.
    final Store templateStore = _userService.getStore(Store.Type.TEMPLATESTORE, _release);
    final TableTemplate tableTemplate = (TableTemplate) templateStore.getStoreElement(_tableTemplateUid, TableTemplate.UID_TYPE);
    if (tableTemplate == null) {
      final Project project = _userService.getProject();
      throw new IllegalStateException("Unable to find tabletemplate '" + _tableTemplateUid + "' for " +
          "data set '" + _entity.getIdentifier() + "', " +
          "project "  + project.getName() + "' (id=" + project.getId() + ')');
    }
    return tableTemplate;
  }
  /* --------------------------------------------------*/
  /* ---  Attribute accessors        ------------------*/
  /* --------------------------------------------------*/
  public void setEntity(final Entity entity) {
    // Only an entity of the same type as the table template is accepted, because all cached
    // template data assumes that type.
    if (!_entityType.equals(entity.getEntityType())) {
      throw new IllegalArgumentException("entity type '" + entity.getEntityType() + "'" +
          " does not match entity type of tabletemplate '" + _entityType + '\'');
    }

    // When the owning content is restricted by a query, the new entity is checked against the
    // query for the master language; if it no longer matches, the owner is forgotten and
    // getContent looks for a better one.
    final Content2 content = _content != null ? _content.get() : null;
    if (content != null && content.getContent2Params().hasQuery()) {
      final Select select = content.getContent2Params().getSelect(getProject().getMasterLanguage());
      if (!OrUtil.passes(content.getSchema().getSession(_release), select, ContentUtil.getTechnicalId(entity))) {
        _content = null;
      }
    }

    // A lock held on the old entity is released and taken again on the new one; a LockException in
    // either step is ignored, so the entity is swapped in any case.
    final boolean wasLocked = isLocked();
    if (wasLocked) {
      try {
        setLock(false);
      } catch (LockException e) {
      }
    }

    _entity = entity;

    if (wasLocked) {
      try {
        setLock(true);
      } catch (LockException e) {
      }
    }

    // Every cache was derived from the previous entity and must be dropped.
    clearCachedData();
  }

  @Override
  public Entity getEntity() {
    return _entity;
  }

  @Override
  public Content2 getContent() {
    // The lookup runs once; its result is stored even when it is null, so a failed lookup is not
    // repeated until setEntity resets the field.
    if (_content == null) {
      final Content2 content = ContentUtil.findBestContent(_entity, getProject().getMasterLanguage(), getTableTemplate().getUid(), getStore());
      _content = new AtomicReference<Content2>(content);
    }

    return _content.get();
  }

  /**
   * Unlike getContent this never triggers a lookup, so it returns false before the first
   * getContent call for a dataset built without content.
   */
  public boolean hasContent() {
    return _content != null && _content.get() != null;
  }

  @Override
  public IDProvider getOwnerElement() {
    return getContent();
  }

  public EntityType getEntityType() {
    return _entity.getEntityType();
  }

  private IDProvider getHostElement() {
    // Falls back to the table template when no owning content exists; permission queries and
    // getInRevision use this element.
    return getContent() == null ? getTableTemplate() : getContent();
  }

  /**
   * Null id gives null user; callers pass the "changed by" or "released by" attribute of the
   * entity.
   */
  private User getUser(final Long id) {
    if (id == null) {
      return null;
    }

    return _userService.getConnection().getService(AdminService.class).getUserStorage().getUserByID(id);
  }

  /* ------------------------------------------*/
  /* ---  DataProvider : DataProvider         --*/
  /* ------------------------------------------*/
  @Override
  public void clearCachedData() {
    // _content and _elementProvider are not reset here, so the owner link and the revision
    // provider survive a cache flush.
    _snippetProvider = null;
    _history.set(null);

    _data = null;
    _dataTemplateRevision = -1;
    _currentRevision = null;
    _releaseRevision = null;
    _lastDataUpdate = -1;
  }

  @Override
  public FormData getFormData() {
    // A new wrapper around this dataset is built on every call.
    return new EntityFormData(this);
  }

  @Override
  public void setFormData(final FormData formData) {
    DataUtil.injectFormData(formData, this);
  }

  @Override
  @Deprecated
  public Data getData() {
    // The template revision is read first so a newer template forces a refetch even when the
    // entity itself is unchanged.
    final TableTemplate tableTemplate = getTableTemplate();
    final long templateRevision = getRevision(tableTemplate);

    // If the entity has been committed since the last fetch, its validFrom differs from the
    // snapshot and all caches are dropped.
    if (!isUpToDate()) {
      clearCachedData();
    }
    // Example: data fetched at template revision 5 with validFrom 1000; after the template is
    // saved as revision 6 the second test is true and data is refetched; after a commit that moves
    // validFrom to 2000 isUpToDate fails, caches clear, _data becomes null and data is refetched.
    if (_data == null || _dataTemplateRevision < templateRevision) {
      _data = ContentUtil.nFetchData(_userService, tableTemplate, _entity, _release);
      _dataTemplateRevision = templateRevision;
      // Remembers which entity version the data came from, for later isUpToDate checks.
      _lastDataUpdate = getValidFrom(_entity);
    }

    return _data;
  }

  private boolean isUpToDate() {
    // True when nothing is cached (-1) or the entity still has the validFrom seen at the last
    // fetch.
    return _lastDataUpdate == -1 || _lastDataUpdate == getValidFrom(_entity);
  }

  private long getRevision(final TableTemplate tableTemplate) {
    // Without a template the revision is 0, which never exceeds a fetched revision.
    if (tableTemplate == null) {
      return 0;
    } else {
      return StoreElements.getRevisionId(tableTemplate);
    }
  }

  /* ------------------------------------------*/
  /* ---  Revisionable                        --*/
  /* ------------------------------------------*/
  @Override
  public Revision getRevision() {
    // Non-temporal schemas keep no revisions, so null is returned.
    if (isReleaseSupported()) {
      return getCurrentRevision();
    } else {
      return null;
    }
  }

  private Revision getCurrentRevision() {
    // A new dataset has no stored version and so no revision.
    if (isNew()) {
      return null;
    } else {
      // Recomputed when not cached yet or when the entity's validFrom moved since the last data
      // fetch.
      if (_currentRevision == null || !isUpToDate()) {
        _currentRevision = getRevision(_entity, false);
      }

      return _currentRevision;
    }
  }

  @Override
  public Revision getReleaseRevision() {
    // Order matters: without release support in the project, or for an entity already released or
    // read from the release store, the current revision is the release revision; otherwise the
    // released version must be looked up.
    if (!getProject().useRelease()) {
      return getRevision();
    } else if (_release || _entity.isReleased()) {
      return getRevision();
    } else if (isNew()) {
      return null;
    } else {
      // Cached like the current revision; the lookup can return DUMMY_REVISION, which is cached
      // too but reported as null.
      if (_releaseRevision == null || !isUpToDate()) {
        _releaseRevision = getRevision(_entity, true);
      }
      if (_releaseRevision == DUMMY_REVISION) {
        return null;
      } else {
        return _releaseRevision;
      }
    }
  }

  /* ------------------------------------------*/
  /* ---  Helpers                             --*/
  /* ------------------------------------------*/
  public final boolean isNew() {
    // New means either in state NEW, or not existing with validFrom 0, which covers entities that
    // have no temporal identifier or were never stored.
    final Entity.PersistentState state = _entity.getState();
    return state == Entity.PersistentState.NEW
        || state == Entity.PersistentState.NOT_EXISTS && getValidFrom(_entity) == 0;
  }

  /**
   * 0 when the entity's identifier is not temporal.
   */
  private static long getValidFrom(final Entity entity) {
    final TemporalIdentifier id = getIdentifier(entity);
    return id != null ? id.getValidFrom() : 0;
  }

  /**
   * Only temporal identifiers carry validFrom and releaseTo times; anything else yields null.
   */
  private static TemporalIdentifier getIdentifier(final Entity entity) {
    final Identifier identifier = entity.getIdentifier();
    if (identifier instanceof TemporalIdentifier) {
      return (TemporalIdentifier) identifier;
    }
    return null;
  }

  /**
   * Maps an entity version to a repository revision: the release case uses releaseTo, or the
   * validFrom of the released copy when releaseTo is 0; the working case uses validFrom.
   */
  private Revision getRevision(final Entity entity, final boolean release) {
    final TemporalIdentifier identifier = getIdentifier(entity);
    if (identifier == null) {
      return DUMMY_REVISION;
    }

    long time;
    if (release) {
      time = identifier.getReleaseTo();
      // A releaseTo of 0 means the release time is not on this identifier, so the released copy is
      // loaded through the release session by key value; no released copy gives DUMMY_REVISION.
      if (time == 0) {
        assert !_release;
        // Zeitpunkt aus der freigegebenen Fassung des Datensatzes ermitteln
        final KeyValue keyValue = _entity.getKeyValue();
        assert keyValue != null;
        final Entity releasedEntity = getTableTemplate().getSchema().getSession(true).find(keyValue);
        if (releasedEntity == null) {
          return DUMMY_REVISION;
        }
        time = ((TemporalIdentifier) releasedEntity.getIdentifier()).getValidFrom();
      }
    } else {
      time = identifier.getValidFrom();
    }

    try {
      Revision revision;

      // The repository is asked for the revision valid at that time; an IllegalArgumentException
      // leads to a fallback on revision 1.
      try {
        revision = getRepositoryManager().getRevision(_userService.getProject().getId(), new Date(time));

      } catch (final IllegalArgumentException iae) {
        revision = getRepositoryManager().getRevision(_userService.getProject().getId(), 1L);
        // Example: time 500 and revision 1 committed at 800, so 800 < 500 is false and revision 1
        // is used for a time before the first revision; had revision 1 been committed at 300, the
        // original exception is thrown again.
        if (revision.getCommitOrCreationTime() < time) {
          throw iae;
        }

        if (Logging.isDebugEnabled(LOGGER)) {
          Logging.logDebug("No revision found for time '" + new Date(time) + "', fallback to initial revision",
              LOGGER);
        }
      }

      // An exact creation-time match returns the repository revision itself.
      if (time == revision.getCreationTime()) {
        return revision;
      }

      // Otherwise a virtual revision is built from the entity, flagged when the time lies before
      // the project's first complete revision.
      if (time < _userService.getProject().getFirstCompleteRevision().getCreationTime()) {
        return VirtualRevision.of(entity, true);
      } else {
        return VirtualRevision.of(entity, false);
      }
    } catch (final IOException e) {
      Logging.logError("Failed retrieving revision!", e, LOGGER);
      throw new IoError("Failed retrieving revision!", e);
    }
  }

  /**
   * Package-private; the connection is cast to ManagerProvider to reach the repository manager.
   */
  RepositoryManager getRepositoryManager() {
    return ((ManagerProvider) _userService.getConnection()).getManager(RepositoryManager.class);
  }

  /* ------------------------------------------*/
  /* ---  Data def/getter/setter              --*/
  /* ------------------------------------------*/
  @Override
  @Deprecated
  public void setData(final Data data) {
    // Stores the given data as the cache tagged with the current template revision and writes it
    // into the entity; nothing is committed and _lastDataUpdate is left as it was.
    _data = data;
    _dataTemplateRevision = getRevision(getTableTemplate());
    ContentUtil.nStoreData(_userService, getTableTemplate(), _entity, data);
  }

  /**
   * {@inheritDoc}
   * <br /><br />
   * <em>Achtung:</em> Liefert den Header des Snippet-Providers aus {@link #getSnippetProvider(BaseContext)}.
   */
  @Override
  public String getDisplayName(Language language) {
    // A fresh context is built on each call, but the snippet provider is cached, so only the first
    // call's context is ever used by it.
    final SnippetProvider snippetProvider = getSnippetProvider(BaseContextImpl.createContext(getSpecialistsBroker()));
    return snippetProvider.getHeader(language);
  }

  /**
   * {@inheritDoc}
   * <br /><br />
   * Diese Methode ist nicht implementiert.
   */
  @Override
  public void setDisplayName(final Language language, final String displayName) {
  }

  /**
   * {@inheritDoc}
   * <br /><br />
   * Gibt die ID des übergeordneten Contents zurück.
   * Datasets haben keine eigene ID.
   */
  @Override
  public long getId() {
    // 0 when there is no owning content.
    Content2 content = getContent();
    return content != null ? content.getId() : 0;
  }

  @Override
  public LanguageInfo getLanguageInfo(final Language language) {
    return null;
  }

  @Override
  public Long getLongID() {
    return getId();
  }

  @Override
  public Content2 getParent() {
    return getContent();
  }

  @Override
  public int getReleaseStatus() {
    // Released wins; otherwise a missing release revision means never released, and any release
    // revision means changed since then.
    if (isReleased()) {
      return IDProvider.RELEASED;
    }

    if (getReleaseRevision() == null) {
      return IDProvider.NEVER_RELEASED;
    }

    return IDProvider.CHANGED;
  }

  @Override
  public boolean isReleased() {
    // Projects without release and non-temporal schemas count as always released.
    return !getProject().useRelease()
        || !_entity.getSession().getSchema().isTemporal()
        || _entity.isReleased();
  }

  @Override
  public Dataset getInRevision(final Revision revision) {
    // The dataset in another revision can only be produced by a host that is a DatasetProvider;
    // any other host leads to UnsupportedOperationException.
    final IDProvider owner = getHostElement();
    if (owner instanceof DatasetProvider) {
      return ((DatasetProvider) owner).getDataset(_entity, revision);
    }
    throw new UnsupportedOperationException();
  }

  @Override
  public String getUid() {
    throw new UnsupportedOperationException();
  }

  @Override
  public UidType getUidType() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean hasUid() {
    return false;
  }

  /* ------------------------------------------*/
  /* ---  StoreElement                        --*/
  /* ------------------------------------------*/

  /**
   * Diese Methode macht nichts und wirft nie eine Exception, weil ein Dataset keine Kinder hat.
   * <br /><br />
   * {@inheritDoc}
   * @see IDProvider#moveChild(IDProvider)
   */
  @Override
  public void moveChild(final IDProvider child) throws ElementMovedException {
    // nop
  }

  /**
   * Diese Methode macht nichts und wirft nie eine Exception, weil ein Dataset keine Kinder hat.
   * <br /><br />
   * {@inheritDoc}
   * @see IDProvider#moveChild(IDProvider, int)
   */
  @Override
  public void moveChild(final IDProvider child, final int index) throws ElementMovedException {
    // nop
  }

  /**
   * {@inheritDoc}
   * <br /><br />
   * Diese Methode ist nicht implementiert und macht auch keinen Sinn.
   */
  @Override
  public void setUid(final String uid) {
    // nop
  }

  /**
   * {@inheritDoc}
   * <br /><br />
   * Diese Methode ist nicht implementiert und macht auch keinen Sinn.
   */
  @Override
  @Deprecated
  public void appendChild(StoreElement child) {
  }

  /**
   * {@inheritDoc}
   * <br /><br />
   * Diese Methode ist nicht implementiert und macht auch keinen Sinn.
   */
  @Override
  @Deprecated
  public void appendChildBefore(StoreElement child, StoreElement before) {
  }

  @Override
  public void delete() throws LockException {

    // A MockEntity is only deleted locally, with no permission check, lock or commit; the store is
    // still told about the removal below.
    if (_entity instanceof MockEntity) {
      ((MockEntity) _entity).delete();

    } else {

      // The delete permission is checked on the owning content before the lock is taken.
      checkAccess(Permission.CAN_DELETE_LEAF);

      final boolean wasLocked = isLocked();
      // Locking is needed only in the working store; release-store datasets are deleted without
      // taking a lock.
      final boolean requiredLock = !_release;

      if (!wasLocked && requiredLock) {
        setLock(true);
      }

      final Session session = _entity.getSession();
      session.delete(_entity);

      // The commit comment carries the host element's uid and the entity's technical id.
      final String comment = "delete$childUid=" + getHostElement().getUid()
          + " (" + ContentUtil.getTechnicalId(_entity) + ')';

      session.commit(comment);

      // In the working store the lock is released after the commit.
      if (requiredLock) {
        setLock(false);
      }
    }

    // Both branches end here, so listeners are told of the removal with the owning content as
    // parent.
    final DefaultStoreRoot store = getStore();
    store.elementRemoved(this, getContent());
    store.informListeners();
  }

  @Override
  public void exportStoreElement(final OutputStream out, final ExportHandler exportHandler) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getChildCount() {
    return 0;
  }

  @Override
  public int getChildIndex(final StoreElement child) {
    return -1;
  }

  @Override
  public Listable<StoreElement> getChildren() {
    return getChildren(StoreElement.class);
  }

  @Override
  public <T extends StoreElement> Listable<T> getChildren(final Class<T> ofType) {
    return createEmptyListable();
  }

  @Override
  public <T extends StoreElement> Listable<T> getChildren(final Class<T> ofType,
                                                          final boolean recursively) {
    return createEmptyListable();
  }

  @Override
  public <T extends StoreElement> Listable<T> getChildren(final Filter.TypedFilter<T> filter,
                                                          final boolean recursively) {
    return createEmptyListable();
  }

  /**
   * Every getChildren variant gets a new empty Listable; toList returns a new mutable list each
   * time and getFirst returns null.
   */
  @findbugs.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
  private <T extends StoreElement> Listable<T> createEmptyListable() {
    return new Listable<T>() {
      @Override
      public T getFirst() {
        return null;
      }

      @Override
      public List<T> toList() {
        return new ArrayList<T>();
      }

      @Override
      public Iterator<T> iterator() {
        return Collections.<T>emptySet().iterator();
      }

    };
  }

  @Override
  public List<Principal> getDefinedPrincipalPermissions() {
    return Collections.emptyList();
  }

  /**
   * Liefert den Darstellungsnamen in der Master-Sprache des Projekts.
   *
   * @deprecated Use {@link #getDisplayName(Language)} instead.
   */
  @Deprecated
  public String getDisplayName() {
    return getDisplayName(_userService.getProject().getMasterLanguage());
  }

  @Override
  public User getEditor() {
    // The editor id comes from the entity's "changed by" attribute and may be null.
    return getUser((Long) _entity.getValue("changed by"));
  }

  @Override
  public String getElementType() {
    // For an entity type named News this gives "Dataset[News]".
    return Dataset.class.getSimpleName() + '[' + _entity.getEntityType().getName() + ']';
  }

  @Override
  public StoreElement getFirstChild() {
    return null;
  }

  @Override
  public List<Revision> getHistory() {
    // No date bounds, no filter and Integer.MAX_VALUE as count, so the whole history is converted.
    return _getHistory().get(null, null, Integer.MAX_VALUE, null);
  }

  @Override
  public List<Revision> getHistory(final Date before,
                                   final Date after,
                                   final int maxCount,
                                   final Filter<Revision> filter) {
    return _getHistory().get(before, after, maxCount, filter);
  }

  /**
   * compareAndSet keeps one History if two threads race; the losing instance is dropped and both
   * read the stored one.
   */
  private History _getHistory() {
    if (_history.get() == null) {
      _history.compareAndSet(null, new History());
    }

    return _history.get();
  }

  @Override
  public ElementProvider<Revision> asRevisionProvider() {
    // Reuses the softly held provider while it is still reachable and builds and stores a new one
    // otherwise.
    ElementProvider<Revision> provider = null;

    if (_elementProvider != null) {
      provider = _elementProvider.get();
    }

    if (provider == null) {
      provider = new HistoryProvider.RevisionProvider(this);
      _elementProvider = new SoftReference<ElementProvider<Revision>>(provider);
    }

    return provider;
  }

  @Override
  public List<Principal> getInheritedPrincipalPermissions() {
    return Collections.emptyList();
  }

  @Override
  public long getLastChanged() {
    // Last change is the validFrom of the temporal identifier, or 0 for non-temporal entities.
    final TemporalIdentifier identifier = getIdentifier(_entity);
    if (identifier == null) {
      return 0;
    }

    return identifier.getValidFrom();
  }

  @Override
  public boolean isDeleted() {
    // Only NOT_EXISTS counts as deleted, so an entity in state NEW is not deleted.
    return getEntity().getState() == Entity.PersistentState.NOT_EXISTS;
  }

  /* ------------------------------------------*/
  /* ---  DataProvider : ContentProvider      --*/
  /* ------------------------------------------*/
  /**
   * {@inheritDoc}
   * <br /><br />
   * Diese Methode liefert immer <code>null</code>, weil Datensätze keine Meta-Daten verwalten.
   */
  @Override
  @Deprecated
  public Data getMeta() {
    return null;
  }

  @Override
  public boolean hasMeta() {
    return false;
  }

  /**
   * {@inheritDoc}
   * <br /><br />
   * Diese Methode liefert immer <code>null</code>, weil Datensätze keine Meta-Daten verwalten.
   */
  @Override
  public FormData getMetaFormData() {
    return null;
  }

  /**
   * {@inheritDoc}
   * <br /><br />
   * Diese Methode wirft immer eine UnsupportedOperationException, weil Datensätze keine Meta-Daten verwalten und diese somit nicht gesetzt werden können.
   */
  @Override
  public void setMetaFormData(final FormData formData) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Set<Contrast> contrastWith(final IDProvider reference) {
    // Without a reference the dataset counts as added; otherwise meta data and data are compared
    // separately, and one contrast is recorded per difference.
    final Set<Contrast> contrasts = new HashSet<Contrast>();

    if (reference == null) {
      contrasts.add(new Contrast(Contrast.Type.STRUCTURE, StructureChange.ADDED));

    } else {
      final Data refData = reference.getMeta();
      // getMeta is always null here, so a reference with non-null meta data gives a META_DATA
      // contrast.
      if (!Objects.equal(getMeta(), refData)) {
        contrasts.add(new Contrast(Contrast.Type.META_DATA));
      }

      // Data is compared through the deprecated Data view; a reference that provides no data
      // yields a TYPE contrast instead.
      if (reference instanceof DataProvider) {
        final Data referenceData = ((DataProvider) reference).getData();
        if (!Objects.equal(getData(), referenceData)) {
          contrasts.add(new Contrast(Contrast.Type.DATA));
        }
      } else {
        contrasts.add(new Contrast(Contrast.Type.TYPE, DataProvider.class));
      }
    }

    return contrasts;
  }

  /**
   * {@inheritDoc}
   * <br /><br />
   * <em>Achtung:</em> Liefert den Darstellungsnamen in der Master-Sprache des Projekts.
   */
  @Override
  public String getName() {
    return getDisplayName(_userService.getProject().getMasterLanguage());
  }

  @Override
  public StoreElement getNextSibling() {
    return null;
  }

  @Override
  public StoreElement getPreviousSibling() {
    return null;
  }

  @Override
  public Set<ReferenceEntry> getReferences() {
    // References are resolved from the entity through the user service.
    return ReferenceUtil.getReferences(_userService, _entity);
  }

  @Override
  public ReferenceEntry[] getIncomingReferences() {
    return getTableTemplate().getSchema().getIncomingReferences(getEntity());
  }

  @Override
  public boolean hasIncomingReferences() {
    return getIncomingReferences().length > 0;
  }

  @Override
  public ReferenceEntry[] getOutgoingReferences() {
    final Entity entity = getEntity();
    return getTableTemplate().getSchema().getOutgoingReferences(entity);
  }

  @Override
  public Permission getPermission() {
    // Datasets keep no permissions of their own, so every permission question goes to the host
    // element.
    return getHostElement().getPermission();
  }

  @Override
  public Permission getPermission(final User user) {
    return getHostElement().getPermission(user);
  }

  @Override
  public Permission getPermission(final Group group) {
    return getHostElement().getPermission(group);
  }

  @Override
  public Project getProject() {
    return _userService.getProject();
  }

  public ServerConnection getConnection() {
    return (ServerConnection) _userService.getConnection();
  }

  @Override
  public String getReferenceName() {
    return null;
  }

  @Override
  public User getReleasedBy() {
    return getUser((Long) _entity.getValue("released by"));
  }

  @Override
  public DefaultStoreRoot getStore() {
    // The content store for this dataset's release mode, cast to DefaultStoreRoot for the change
    // notifications.
    return (DefaultStoreRoot) _userService.getStore(Store.Type.CONTENTSTORE, _release);
  }

  /**
   * {@inheritDoc}
   * <br /><br />
   * <em>ACHTUNG:</em> Liefert die Tree-Permission des übergeordneten Contents oder null, wenn kein
   * Content vorhanden ist.
   */
  @Override
  public PermissionMap getTreePermission() {
    final Content2 content = getContent();
    return content != null ? content.getTreePermission() : null;
  }

  /**
   * {@inheritDoc}
   * <p>
   * Diese Methode liefert immer <code>null</code>, weil Datensätze keine Workflow-Berechtigungen unterstützen.
   */
  @Override
  public WorkflowPermission getWorkflowPermission(final Workflow workflow) {
    return null;
  }

  /**
   * {@inheritDoc}
   * <p>
   * Diese Methode liefert immer <code>null</code>, weil Datensätze keine Workflow-Berechtigungen unterstützen.
   */
  @Override
  public WorkflowPermission getCreateWorkflowPermission(final Workflow workflow) {
    return null;
  }

  /**
   * {@inheritDoc}
   * <p>
   * Diese Methode liefert immer <code>null</code>, weil Datensätze keine Workflow-Berechtigungen unterstützen.
   */
  @Override
  public WorkflowPermission[] getWorkflowPermissions() {
    return null;
  }

  /**
   * Liefert true, wenn die zugeordnete Task eine Sperre enthält.
   * @return boolean True if a lock has been established.
   */
  @Override
  public boolean getWriteLock() {
    final Task task = getTask();
    // True only when a task is attached and its current model state asks for a store-element lock.
    return task != null && task.getTaskState().getModelState().getStoreElementLock();
  }

  @Override
  public boolean hasPermissions() {
    return getHostElement().hasPermissions();
  }

  @Override
  public StoreElement importStoreElement(final ZipFile exportFile, final ImportHandler importHandler) throws IOException {
    return null;
  }

  @Override
  public Listable<StoreElement> importStoreElements(final ZipFile exportFile, final ImportHandler importHandler)
      throws IOException, ElementDeletedException {
    return null;
  }

  /**
   * {@inheritDoc}
   * <br /><br />
   * Diese Methode liefert immer <code>true</code>.
   */
  @Override
  public boolean inheritWorkflowPermission() {
    return true;
  }

  @Override
  public boolean isExportSupported() {
    return false;
  }

  @Override
  public boolean isFolder() {
    return false;
  }

  @Override
  public boolean isImportSupported() {
    return false;
  }

  @Override
  public boolean isInReleaseStore() {
    // Counts as in the release store whenever a release revision can be found.
    return getReleaseRevision() != null;
  }

  @Override
  public boolean isLockSupported() {
    return !isReadOnly();
  }

  /**
   * In the working store the schema decides; if the template or schema cannot be resolved, the
   * dataset is treated as read-only.
   */
  private boolean isReadOnly() {
    if (!_release) {
      try {
        return getTemplate().getSchema().isReadOnly();
      } catch (IllegalStateException | SchemaNotFoundException e) {
        return true;
      }
    }
    return true;  // datasets in release store are always read only
  }

  @Override
  public boolean isLocked() {
    // A new dataset reports itself as locked unless it is deleted, so save and setLock need no
    // store lock for it.
    if (isNew()) {
      return !isDeleted();
    }

    // Otherwise only a store that manages dataset locks can report a lock; any other store means
    // unlocked.
    final Store store = _userService.getStore(Store.Type.CONTENTSTORE, _release);
    return store instanceof DatasetLockManager && ((DatasetLockManager) store).isDatasetLocked(this);
  }

  @Override
  public boolean isLockedOnServer(boolean allSessions) {
    // Returns false at once when the project does not use server locks for datasets.
    if (!getProject().getUseServerLockForDataset()) {
      return false;
    }

    final long projectId = getProject().getId();
    final String schemaUid = getTableTemplate().getSchema().getUid();
    final Entity entity = getEntity();
    final String entityType = entity.getEntityType().getName();
    final long entityId = ContentUtil.getTechnicalId(entity);
    final long sessionId = getSessionId();
    final long userId = _userService.getUser().getId();

    // The lock key combines project, schema uid, entity type name, technical id, session and user.
    final DatasetLockEntry lockEntry = new DatasetLockEntry(projectId, schemaUid, entityType, entityId, sessionId, userId);

    final LockManager lockManager = getConnection().getManager(LockManager.class);
    // allSessions asks whether anyone holds the lock; otherwise only a lock matching this key
    // counts.
    return allSessions ? lockManager.isLockedByAnyone(lockEntry) : lockManager.isLocked(lockEntry);
  }

  @Override
  public boolean isPermissionSupported() {
    return false;
  }

  @Override
  public boolean isReleaseSupported() {
    // Release support follows the temporal flag of the entity's schema.
    return _entity.getSession().getSchema().isTemporal();
  }

  @Override
  public boolean isWorkflowAllowed(final Workflow workflow, final User user) {
    // Without owning content no workflow is allowed.
    final Content2 content = getContent();
    return content != null && content.isWorkflowAllowed(workflow, user);
  }

  @Override
  public boolean isWorkflowSupported() {
    // Workflows need a persisted entity in the working store.
    final Entity.PersistentState state = _entity.getState();
    return !_release && state != Entity.PersistentState.NOT_EXISTS && state != Entity.PersistentState.NEW;
  }

  @Override
  public void refresh() {
    // A locked dataset is left as it is, so local edits are kept while the lock is held.
    if (!isLocked()) {
      clearCachedData();
      // With pending session changes only this entity and its relations are rolled back; otherwise
      // the whole session is rolled back.
      if (_entity.getSession().hasChanges()) {
        // rollback formdata which is set in entity
        _entity.rollbackWithRelations();
      } else {
        _entity.getSession().rollback();
      }
    }
  }

  @Override
  public void release() throws ElementValidationReportsException {
    // Delegates with a null comment, so the default commit comment is used.
    release(null);
  }

  /**
   * {@inheritDoc}
   * <br /><br />
   * <em>ACHTUNG:</em> Rule-Validierungen für das übergeordnete Content werden HIER NICHT durchgeführt. Möchten Sie dies tun,
   * so veranlassen Sie dies direkt auf {@link #getContent()}.
   */
  @Override
  public void release(boolean releaseChilds) {
    // releaseChilds has no effect; only this dataset is released.
    release(null);
  }

  public void release(String comment) throws ElementValidationReportsException {
    // Order: release permission, then SAVE rules and RELEASE rules, and only then is the entity
    // marked released and committed.
    checkAccess(Permission.CAN_RELEASE);

    validate(Rule.Scope.SAVE);
    validate(Rule.Scope.RELEASE);

    final Session session = _entity.getSession();
    session.release(_entity);

    try {
      // An empty or null comment is replaced by the default comment "cs release".
      if (!StringUtil.isEmpty(comment)) {
        session.commit(comment);
      } else {
        session.commit("cs release");
      }
    } catch (final ConcurrentChangeException e) {
      refresh();
      notifyChanged();
      throw new de.galbevo.firstspirit.access.ConcurrentChangeException(e);
    }

    // The history now has a new release entry, so it is rebuilt on the next request.
    _history.set(null);
    notifyChanged();
  }

  /**
   * @throws UnsupportedOperationException immer
   */
  @Override
  public void removeAllWorkflowPermissions() {
    throw new UnsupportedOperationException();
  }

  /**
   * {@inheritDoc}
   * <br /><br />
   * Diese Methode ist nicht implementiert und macht auch keinen Sinn.
   *
   * @throws UnsupportedOperationException immer
   */
  @Override
  public void removeChild(final StoreElement child) {
    throw new UnsupportedOperationException();
  }

  /**
   * @throws UnsupportedOperationException immer
   */
  @Override
  public void removePermission(final User principal) {
    throw new UnsupportedOperationException();
  }

  /**
   * @throws UnsupportedOperationException immer
   */
  @Override
  public void removePermission(final User[] principals) {
    throw new UnsupportedOperationException();
  }

  /**
   * @throws UnsupportedOperationException immer
   */
  @Override
  public void removePermission(final Group group) {
    throw new UnsupportedOperationException();
  }

  /**
   * @throws UnsupportedOperationException immer
   */
  @Override
  public void removeWorkflowPermission(final Workflow workflow) {
    throw new UnsupportedOperationException();
  }

  /**
   * @throws UnsupportedOperationException immer
   */
  @Override
  public void replaceChild(final StoreElement oldChild, final StoreElement newChild) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void revert(final Revision target, final boolean recursive, final EnumSet<RevertType> ignoreRevertTypes) {
    // Copies the form data of the dataset in the target revision into this one; nothing is saved,
    // and recursive and ignoreRevertTypes play no part.
    final Dataset old = getInRevision(target);
    if (old != null) {
      setFormData(old.getFormData());
    }
  }

  @Override
  public void save() {
    // The overloads chain down to save(comment, withChilds, checkRules) with no comment, no
    // children and rule checks on.
    save(null);
  }

  @Override
  public void save(String comment) throws ElementValidationReportsException {
    save(comment, false);
  }

  @Override
  public void save(final String comment, final boolean withChilds) {
    save(comment, withChilds, true);
  }

  @Override
  public void save(final String comment, final boolean withChilds, final boolean checkRules) throws ElementValidationReportsException {
    // Read-only datasets, including all release-store datasets, cannot be saved.
    if (isReadOnly()) {
      throw new IllegalStateException("dataset " + ContentUtil.getTechnicalId(_entity) + " is read only");
    }

    // Saving without a lock is an error when server locks are used for datasets and only a logged
    // warning otherwise.
    if (!isLocked()) {
      if (getProject().getUseServerLockForDataset()) {
        throw new IllegalStateException("dataset " + ContentUtil.getTechnicalId(_entity) + " not locked");
      }

      Logging.logWarning("dataset " + ContentUtil.getTechnicalId(_entity) + " not locked. " +
          "please make sure the dataset is locked prior to saving.", LOGGER);
    }

    // A MockEntity is turned into its real entity: the append permission is checked, the form data
    // is captured, the entity is replaced and the data is written into the real one.
    if (_entity instanceof MockEntity) {
      checkAccess(Permission.CAN_APPEND_LEAF);

      final FormData data = getFormData();
      _entity = ((MockEntity) _entity).getReal();
      setFormData(data);
    }

    // checkRules false skips SAVE-rule validation; release always validates.
    if (checkRules) {
      validate(Rule.Scope.SAVE);
    }

    // Captured after the MockEntity swap, so they describe the entity that is committed.
    final boolean wasLocked = isLocked();
    final boolean isNew = _entity.getState() == Entity.PersistentState.NEW;
    try {
      callSaveHook();

      // An unlocked, already persisted dataset is locked for the commit; a new one already counts
      // as locked.
      if (!wasLocked && !isNew) {
        setLock(true, false);
      }

      // With a comment the entity is forced into the changed state so that the commit carries it.
      if (!StringUtil.isEmpty(comment) && _entity instanceof EntityImpl) {
        ((EntityImpl) _entity).forceChanged();
      }

      _entity.getSession().commit(comment);
      // The commit creates a new revision, so the cached current revision and history are dropped.
      _currentRevision = null;
      _history.set(null);
    } catch (final LockException e) {
      // Lock failures become an IllegalStateException.
      throw new IllegalStateException(e.getMessage(), e);
    } finally {
      // A lock taken by this call is released again, errors ignored; a saved new dataset instead
      // gets a real lock, since it no longer counts as locked just for being new.
      if (!wasLocked && isLocked()) {
        try {
          setLock(false, false);
        } catch (Exception e) {
          // nothing more we can do at this point
        }
      } else if (isNew) {
        try {
          setLock(true, false);
        } catch (LockException e) {
          // ignore
        }
      }
    }

    // Caches are flushed; a new dataset is announced as added to the store, an existing one as
    // changed.
    clearCachedData();
    if (isNew) {
      final DefaultStoreRoot store = getStore();
      store.elementAdded(this);
      store.informListeners();
    } else {
      notifyChanged();
    }
  }

  /**
   * Calls onSave on every editor value that is a SaveHook and, if at least one ran, writes the
   * data back into the entity once.
   */
  private void callSaveHook() {
    boolean storeNeeded = false;

    final Data data = getData();
    for (DataValue dataValue : data) {
      final EditorValue<?> editor = dataValue.getEditor();
      if (editor instanceof SaveHook) {
        ((SaveHook) editor).onSave();
        storeNeeded = true;
      }
    }

    if (storeNeeded) {
      ContentUtil.nStoreData(_userService, getTableTemplate(), _entity, data);
    }
  }

  /**
   * Perform rule validation.
   * @param scope the scope to perform
   * @throws ElementValidationReportsException in case of validation errors
   */
  private void validate(final Rule.Scope scope) throws ElementValidationReportsException {
    // Validates the cached data against the template's rules for the given scope and all project
    // languages.
    final MultiFormValidationReport reports = Rules.validate(
        getTemplate(),                  // the form to be used for obtaining the rules
        getData(),                      // the entries to be validated
        ContainerType.from(this),       // the container type of the entries
        scope,                          // the scope to perform
        _userService.getProject().getLanguages(),  // the languages to be validated for multi-language entries (e.g. texts)
        getSpecialistsBroker()          // provides the validation and condition specialists (necessary to execute custom validators and conditions)
    );

    // Invalid reports are gathered and thrown as an ElementValidationReportsException.
    if (!reports.isValid()) {
      final ElementsValidationCollector collector = new ElementsValidationCollector();
      collector.addReportsIfInvalid(this, scope, reports);
      collector.throwIfInvalid();
    }
  }

  /**
   * {@inheritDoc}
   * <br /><br />
   * Diese Methode ist nicht implementiert.
   *
   * @throws UnsupportedOperationException immer
   */
  @Override
  public void setInheritWorkflowPermission(final boolean value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setLock(final boolean lock) throws LockException {
    // Read-only datasets reject locking with UnsupportedOperationException, and the change
    // permission is checked next.
    if (isReadOnly()) {
      throw new UnsupportedOperationException("dataset " + ContentUtil.getTechnicalId(_entity) + " is read only");
    }

    checkAccess(Permission.CAN_CHANGE);

    // New entities and mock entities take no store lock; the checks above still run.
    if (_entity.getState() != Entity.PersistentState.NEW && !(_entity instanceof MockEntity)) {
      final Store store = _userService.getStore(Store.Type.CONTENTSTORE, _release);
      if (store instanceof DatasetLockManager) {
        ((DatasetLockManager) store).setDatasetLock(this, lock);
      }

      // When locking, the session is refreshed so the lock holder works on the latest stored
      // version.
      if (lock) {
        // A true result leads to the remembered Data instance being kept as _data after the flush
        // and filled with freshly fetched data through DataUtil.copy.
        final boolean unmodifiedCopy = _entity.getSession().refresh();
        if (unmodifiedCopy) {
          // remember current data
          final Data data = _data;

          // flush cache and reload data
          clearCachedData();

          // reinject remembered data
          if (data != null) {
            _data = data;
            final Data newData = ContentUtil.nFetchData(_userService, getTableTemplate(), _entity, _release);
            DataUtil.copy(newData, _data, getTableTemplate().getGomProvider(), getProject().getLanguages());
          }
        }
      }
    }
  }

  /**
   * Sperrt immer nur den Datensatz, <code>lockChilds</code> wird ignoriert.
   */
  @Override
  public void setLock(final boolean lock, final boolean lockChilds) throws LockException {
    // lockChilds has no effect since a dataset has no children.
    setLock(lock);
  }

  /**
   * {@inheritDoc}
   * <p>
   * Diese Methode ist nicht implementiert und macht auch keinen Sinn.
   *
   * @throws UnsupportedOperationException immer
   */
  @Override
  @Deprecated
  public void setMeta(final Data data) {
    throw new UnsupportedOperationException();
  }

  /**
   * {@inheritDoc}
   * <p>
   * Diese Methode ist nicht implementiert und macht auch keinen Sinn.
   *
   * @throws UnsupportedOperationException immer
   */
  @Override
  public void setPermission(final User user, final Permission value) {
    throw new UnsupportedOperationException();
  }

  /**
   * @throws UnsupportedOperationException immer
   */
  @Override
  public void setPermission(final User[] users, final Permission value) {
    throw new UnsupportedOperationException();
  }

  /**
   * {@inheritDoc}
   * <p>
   * Diese Methode ist nicht implementiert und macht auch keinen Sinn.
   *
   * @throws UnsupportedOperationException immer
   */
  @Override
  public void setPermission(final Group group, final Permission value) {
    throw new UnsupportedOperationException();
  }

  /**
   * {@inheritDoc}
   * <p>
   * Diese Methode wirft immer eine UnsupportedOperationException, weil Datensätze keine Workflow-Berechtigungen unterstützen.
   */
  @Override
  public void setWorkflowPermission(final WorkflowPermission workflowPermission) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setWorkflowPermissions(final WorkflowPermission[] workflowPermissions) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setWriteLock(final boolean value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String toXml() {
    // withChilds has no effect; only the three-argument form can ask for line breaks.
    return _toXml(false);
  }

  @Override
  public String toXml(final boolean withChilds) {
    return _toXml(false);
  }

  @Override
  public String toXml(final boolean withChilds, final boolean humanReadable) {
    return _toXml(humanReadable);
  }

  /**
   * Entries are written as self-closing ENTRY tags. Values go through String.valueOf, so null becomes
   * "null".
   */
  private String _toXml(final boolean humanReadable) {
    // Example: an entity with key id and value 7 yields <DATASET><ENTRY key="id"
    // value="7"/></DATASET>; humanReadable puts a newline and four spaces before each entry and a
    // newline before the closing tag.
    final StringBuilder builder = new StringBuilder("<" + TAG_NAME + ">");
    for (final Map.Entry<String, Object> entry : _entity.entrySet()) {
      if (humanReadable) {
        builder.append("\n    ");
      }
      builder.append("<ENTRY key=\"")
          .append(XmlUtilities.normalizeAttribute(entry.getKey()))
          .append("\" value=\"")
          .append(XmlUtilities.normalizeAttribute(String.valueOf(entry.getValue())))
          .append("\"/>");
    }
    if (humanReadable) {
      builder.append('\n');
    }
    builder.append("</" + TAG_NAME + ">");
    return builder.toString();
  }

  /* ------------------------------------------*/
  /* ---  Workflow                            --*/
  /* ------------------------------------------*/
  @Override
  public Color getColor() {
    // The workflow colour is stored in the "wf col" attribute and cast to Color.
    return (Color) _entity.getValue("wf col");
  }

  private Long getTaskId() {
    final Object tasksAttribute = _entity.getValue("wf id");
    // -1 stands for no task, including when the attribute is null or not a Long.
    return tasksAttribute instanceof Long ? (Long) tasksAttribute : -1L;
  }

  @Override
  public Task getTask() {
    final Long taskId = getTaskId();
    if (taskId != -1) {
      // The task is fetched by id through the project's user service.
      return getProject().getUserService().getTask(taskId);
    }
    return null;
  }

  @Override
  public boolean hasTask() {
    return getTaskId() != -1L;
  }

  @Override
  public void removeTask() {
    removeTask(null);
  }

  public void removeTask(final String revisionComment) {
    // Does nothing when no task is attached; a persisted entity has its workflow data cleared
    // through the session with the given comment, while a non-existent one has its attributes
    // cleared locally.
    if (getTaskId() != -1) {
      if (_entity.getState() != Entity.PersistentState.NOT_EXISTS) {
        _entity.getSession().updateWorkflowData(_entity, null, 0L, revisionComment);
      } else {
        _entity.setValue("wf id", null);
        _entity.setValue("wf col", null);
      }
      notifyChanged();
    }
  }

  @Override
  public void setColor(final Color color) {
    setColor(color, null);
  }

  public void setColor(final Color color, final String revisionComment) {
    // Does nothing when the colour is unchanged, nulls included; a persisted entity is updated
    // through the session with the current task id.
    if (!NullSafe.equal(color, _entity.getValue("wf col"))) {
      if (_entity.getState() != Entity.PersistentState.NOT_EXISTS) {
        _entity.getSession().updateWorkflowData(_entity, color, getTaskId(), revisionComment);
      } else {
        _entity.setValue("wf col", color);
      }
      notifyChanged();
    }
  }

  @Override
  public void setTask(final Task task) {
    setTask(task, null);
  }

  public void setTask(final Task task, final String revisionComment) {
    final Long taskId = getTaskId();
    // Does nothing for the same task id; task must not be null.
    if (taskId != task.getId()) {
      // An existing colour is kept, otherwise the start state colour of the task's workflow model
      // is used.
      Color color = getColor();
      if (color == null) {
        color = task.getWorkflow().getWorkflowModel().getStartState().getColor();
      }

      if (_entity.getState() != Entity.PersistentState.NOT_EXISTS) {
        try {
          _entity.getSession().updateWorkflowData(_entity, color, task.getId(), revisionComment);
        } catch (final ConcurrentChangeException e) {
          refresh();
          notifyChanged();
          throw new de.galbevo.firstspirit.access.ConcurrentChangeException(e);
        }
      } else {
        // A non-existent entity only gets the attributes set locally, to be stored with its next
        // save.
        _entity.setValue("wf id", Long.valueOf(task.getId()));
        _entity.setValue("wf col", color);
      }
      notifyChanged();
    }
  }

  /* ------------------------------------------*/
  /* ---  PreviewableProvider                 --*/
  /* ------------------------------------------*/
  @Override
  public Previewable getPreviewable() {
    // Preview comes from the table template's preview page reference.
    return getTableTemplate().getPreviewPageRef();
  }

  @Override
  public SnippetProvider getSnippetProvider(BaseContext context) {
    if (_snippetProvider == null) {
      // The generic template provider may be null; the wrapper then falls back to its own header
      // and returns no thumbnail.
      _snippetProvider = new DatasetSnippetProvider(this, context, getGenericSnippetProvider(context));
    }
    return _snippetProvider;
  }

  private SnippetProviderImpl getGenericSnippetProvider(BaseContext context) {
    // A missing template reference or missing access yields null, with the message logged at debug
    // level.
    try {
      return new SnippetProviderImpl(this, getTemplate(), context);
    } catch (ReferenceNotFoundException | SecurityException e) {
      Logging.logDebug(e.getMessage(), LOGGER);
      return null;
    }
  }

  private SpecialistsBroker getSpecialistsBroker() {
    return UserServiceDelegatingSpecialistsBroker.from(getProject().getUserService());
  }

  /* ------------------------------------------*/
  /* ---  Comparable                          --*/
  /* ------------------------------------------*/
  @Override
  public int compareTo(final StoreElement o) {
    // All DatasetImpl instances compare as equal to each other, and this dataset sorts after any
    // other kind of element.
    return o instanceof DatasetImpl ? 0 : 1;
  }

  /* ------------------------------------------*/
  /* ---  equals()/hashCode()                 --*/
  /* ------------------------------------------*/
  @Override
  public boolean equals(Object o) {
    // Any Dataset implementation can be equal to this one.
    return o == this || o instanceof Dataset && equals((Dataset) o);
  }

  private boolean equals(Dataset o) {
    final Entity a = getEntity();
    final Entity b = o.getEntity();

    // Key values decide; when both are null the entities themselves are compared, and when only
    // one is null the datasets differ.
    if (a != null && b != null) {
      final KeyValue keyA = a.getKeyValue();
      final KeyValue keyB = b.getKeyValue();

      if (keyA == null && keyB == null) {
        return a.equals(b);
      } else {
        return NullSafe.equal(keyA, keyB);
      }
    }

    return false;
  }

  @Override
  public int hashCode() {
    // Only the entity type feeds the hash, so all datasets of one type share the same hash code.
    int hash = 17;
    hash = 31 * hash + NullSafe.hashCode(getEntityType());
    return hash;
  }

  /* ------------------------------------------*/
  /* ---  FsSessionAware                      --*/
  /* ------------------------------------------*/

  @Override
  public TableTemplate getTemplate() throws ReferenceNotFoundException {
    return getTableTemplate();
  }

  @Override
  public long getSessionId() {
    // The connection is cast to ServerConnection to read the session id.
    return ((ServerConnection) _userService.getConnection()).getSessionId();
  }

  /* --------------------------------------------------*/
  /* ---  WriteAccess Checks         ------------------*/
  /* --------------------------------------------------*/

  private void checkAccess(int permission) throws SecurityException {
    // The check runs only when the owning content is an AbstractStoreElement; without such content
    // nothing is checked.
    final Content2 content = getContent();
    if (content instanceof AbstractStoreElement) {
      ((AbstractStoreElement) content).checkAccess(permission);
    }
  }

  /**
   * Marks this dataset as changed in its store and informs the store's listeners.
   */
  private void notifyChanged() {
    DefaultStoreRoot store = getStore();
    store.elementChanged(this);
    store.informListeners();
  }

  @Override
  public String toString() {
    return getClass().getName() + '{' + _entity + '}';
  }

  /**
   * Non-static so it can read the outer entity and reuse getRevision; the entity history is loaded
   * once and turned into revisions lazily, each entity at most once.
   */
  private class History {
    private final ConcurrentLinkedQueue<Revision> _revisions = new ConcurrentLinkedQueue<Revision>();
    private final List<Entity> _entities = new LinkedList<Entity>();

    History() {
      // An entity without a key value has no history, so both lists stay empty.
      final KeyValue keyValue = _entity.getKeyValue();
      if (keyValue != null) {
        final List<Entity> history = _entity.getSession().getHistory(keyValue);
        _entities.addAll(history);
      }
    }

    /**
     * maxCount 0 means unlimited; already converted revisions are scanned first, then entities are
     * converted and moved into the cache until the count is reached.
     */
    public List<Revision> get(final Date before, final Date after, final int maxCount, final Filter<Revision> filter) {
      final List<Revision> revisions = new ArrayList<Revision>();

      final Iterator<Revision> revisionIterator = _revisions.iterator();
      while (revisionIterator.hasNext() && (maxCount == 0 || revisions.size() < maxCount)) {
        final Revision revision = revisionIterator.next();
        if (matches(revision, before, after, filter)) {
          revisions.add(revision);
        }
      }

      final Iterator<Entity> entityIterator = _entities.iterator();
      // Example: 5 history entities and maxCount 2 with no bounds convert 2 entities and leave 3;
      // a following call with maxCount 3 takes those 2 from the cache and converts 1 more.
      while (entityIterator.hasNext() && (maxCount == 0 || revisions.size() < maxCount)) {
        final Entity entity = entityIterator.next();
        final Revision revision = getRevision(entity, false);

        // Each converted entity is cached and removed whether or not it matches, so later calls
        // with other filters still see it.
        _revisions.add(revision);
        entityIterator.remove();

        if (matches(revision, before, after, filter)) {
          revisions.add(revision);
        }
      }

      return revisions;
    }

    private boolean matches(Revision revision, Date before, Date after, Filter<Revision> filter) {
      // Both bounds are inclusive and use the revision's commit-or-creation time; null bounds and
      // a null filter accept everything.
      final Date date = new Date(revision.getCommitOrCreationTime());
      return (before == null || before.compareTo(date) >= 0)
          && (after == null || after.compareTo(date) <= 0)
          && (filter == null || filter.accept(revision));
    }
  }

  /**
   * Snippet provider that takes thumbnail and extract from the template's generic provider, if
   * there is one, and builds a header of its own when that provider gives none.
   */
  private static class DatasetSnippetProvider implements SnippetProvider {

    private final DatasetImpl _dataset;
    private final BaseContext _context;
    private final SnippetProvider _delegate;

    DatasetSnippetProvider(final DatasetImpl dataset, final BaseContext context, final SnippetProvider delegate) {
      _dataset = dataset;
      _context = context;
      _delegate = delegate;
    }

    @Override
    public Image<?> getThumbnail(final Language language) {
      return _delegate == null ? null : _delegate.getThumbnail(language);
    }

    @Override
    public String getHeader(final Language language) {
      // Check, if the template snippet provider delivers a header
      if (_delegate != null) {
        // A non-empty header from the template's snippet provider wins.
        final String header = _delegate.getHeader(language);
        if (!Strings.isEmpty(header)) {
          return header;
        }
      }

      // Get the display name and the dataset id
      final LocalizationAgent localizationAgent = _context.requireSpecialist(LocalizationAgent.TYPE);
      // Falls back to the localized name of the host element in the context's language, or in the
      // given language when that is set.
      final String baseName = localizationAgent.getLocalizedName(_dataset.getHostElement(), ContextAgent.Util.ensureLanguage(_context, language));
      final long technicalId = ContentUtil.getTechnicalId(_dataset.getEntity());

      // Technical id -1 selects a localized message with the base name; otherwise an id of 42 with
      // base name Products gives "Products: #42".
      if (technicalId == -1) {
        return localizationAgent.getMessage("fs-resource.fs.store.access.contentstore.DatasetImpl_New", baseName);
      } else {
        return baseName + ": #" + technicalId;
      }
    }

    @Override
    public String getExtract(final Language language) {
      // Empty string, not null, without a delegate.
      return _delegate == null ? "" : _delegate.getExtract(language);
    }
  }
}
