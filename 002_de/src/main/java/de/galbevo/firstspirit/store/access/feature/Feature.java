package de.galbevo.firstspirit.store.access.feature;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.LicenseException;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.feature.FeatureParameters;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.MasterTemplate;
import de.galbevo.firstspirit.access.store.templatestore.ProjectIdProvider;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.client.UserServiceImpl;
import de.galbevo.firstspirit.client.io.PublicAccess;
import de.galbevo.firstspirit.common.GidRegistry;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.license.LicenseService;
import de.galbevo.firstspirit.manager.RegistryManager;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.io.ZipExportFile;
import de.galbevo.firstspirit.store.access.io.ZipExportFileEntry;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An imported 'Feature'.
 */
public class Feature implements TargetContext, ExportEntryProvider<FeatureEntry> {

  private static final Class<?> LOGGER = Feature.class;

  // Feature file version
  static final int FEATURE_FILE_VERSION = 1;

  /**
   * Zip Export File
   */
  private final ZipExportFile _zipExportFile;
  /**
   * Current project
   */
  private final Project _project;
  /**
   * Current user representation
   */
  private final UserService _userService;
  /**
   * Contains Feature validation logic
   */
  private final TargetValidator _validator;

  /**
   * Feature-Entries
   */
  private final List<FeatureEntry> _entries;

  /**
   * Extra (not selected) Feature-Entries (needed if parent isn't selected)
   */
  private final List<FeatureEntry> _extraEntries;

  /**
   * Feature-Entities
   */
  private final List<FeatureEntry> _entities;
  /**
   * Additional mapping from id
   */
  private final Map<Long, FeatureEntry> _entriesById;
  /**
   * Additional mapping from id
   */
  private final Map<Long, FeatureEntry> _entitiesById;
  /**
   * Already found local elements for transport elements (lazy cache)
   */
  private final Map<ElementReference, IDProvider> _localElements;

  /**
   * GID registry. Lazily initialized.
   */
  private GidRegistry _gidRegistry;


  /**
   * Create a Feature object from a zip Feature file.
   *
   * @param zipExportFile The Feature file
   * @param project       The current (target) project
   * @throws IOException    If FeatureFile is incompatible with current transport implementation
   */
  Feature(final ZipExportFile zipExportFile, final Project project) throws IOException {
    // The license check runs before any field is set, so an unlicensed connection fails with
    // LicenseException and nothing in the feature file is read.
    if (!project.getUserService().getConnection().getService(LicenseService.class).isFeatureLicensed("packagepool"))
      throw new LicenseException("feature transport not licensed", "packagepool");


    _zipExportFile = zipExportFile;
    _project = project;
    _userService = project.getUserService();

    // Feature properties
    final InfoProperties infos = new InfoProperties(this, _zipExportFile.getInfoMap());
    // Both id lists are required info entries; a feature file missing either is rejected here
    // rather than yielding an empty selection.
    final long[] ids = infos.getValue(InfoProperties.ELEMENT_IDS);
    if (ids == null) {
      throw new IllegalStateException("Info entry null: " + InfoProperties.ELEMENT_IDS.getKey());
    }
    final Set<Long> elementIds = new HashSet<Long>(ids.length);
    for (final long id : ids) {
      elementIds.add(id);
    }
    final long[] extraIds = infos.getValue(InfoProperties.EXTRA_ELEMENT_IDS);
    if (extraIds == null) {
      throw new IllegalStateException("Info entry null: " + InfoProperties.EXTRA_ELEMENT_IDS.getKey());
    }
    final Set<Long> extraElementIds = new HashSet<Long>(extraIds.length);
    for (final long id : extraIds) {
      extraElementIds.add(id);
    }

    _entries = new ArrayList<FeatureEntry>();
    _extraEntries = new ArrayList<FeatureEntry>();
    _entities = new ArrayList<FeatureEntry>();
    _entriesById = new LinkedHashMap<Long, FeatureEntry>();
    _entitiesById = new LinkedHashMap<Long, FeatureEntry>();
    _localElements = new LinkedHashMap<ElementReference, IDProvider>();

    // FeatureEntries (without entities)
    for (final ZipExportFileEntry zipEntry : _zipExportFile.getEntries()) {
      final FeatureEntry featureEntry = new FeatureEntry(this, zipEntry, false);
      _entriesById.put(featureEntry.getId(), featureEntry);
      if (elementIds.contains(featureEntry.getId())) {
        _entries.add(featureEntry);
      } else if (extraElementIds.contains(featureEntry.getId())) {
        _extraEntries.add(featureEntry);
      }
    }

    // FeatureEntries (only entities)
    for (final ZipExportFileEntry zipEntry : _zipExportFile.getEntities()) {
      // Entities are kept in their own lists and map, so an entity id that equals an element id
      // does not overwrite the element; getEntry checks elements first.
      final FeatureEntry featureEntry = new FeatureEntry(this, zipEntry, true);
      final Long id = featureEntry.getId();
      _entitiesById.put(id, featureEntry);
      _entities.add(featureEntry);
    }

    // The validator is created after all entries exist but before init, because init may depend on
    // the validator being present.
    _validator = new TargetValidator(this);

    // Initialize FeatureEntries (resolve element references, etc.) without entities
    for (FeatureEntry entry : _entriesById.values()) {
      entry.init();
    }
    // now entities
    for (FeatureEntry entry : _entitiesById.values()) {
      entry.init();
    }

    // Fill id map with local element ids of partial initialized entries
    // This is only possible when all entries are already initialized!!!
    final ImportIdMap idMap = _zipExportFile.getImportIdMap();
    // Ids are added only after every entry is initialized, because addIds reads each entry's local
    // element, which init resolves. Extra entries are not added here.
    for (final FeatureEntry entry : _entries) {
      addIds(idMap, entry);
    }
    for (final FeatureEntry entry : _entities) {
      addIds(idMap, entry);
    }

    // templateId to available local master templates (case local master template uid equals remote master template uid but template id differs)
    final long[] templateIds = infos.getValue(InfoProperties.TEMPLATE_IDS);
    final String[] templateUids = infos.getValue(InfoProperties.TEMPLATE_UIDS);
    // Template mapping is optional: if either info entry is absent the step is skipped, but if
    // both exist their lengths must match pairwise. For example, remote template id 12 with uid
    // "x" maps to local id 40 when a local master template has uid "x" and id 40; uids with no
    // local template are left unmapped.
    if (templateIds != null && templateUids != null) {
      final Map<String, Long> localTemplateUids = new HashMap<String, Long>();
      for (MasterTemplate template : _userService.getStore(Store.Type.TEMPLATESTORE, false).getChildren(MasterTemplate.class, true)) {
        localTemplateUids.put(template.getUid(), template.getTemplateId());
      }
      if (templateIds.length != templateUids.length) {
        throw new IllegalStateException("Illegal TemplateId/Uid count");
      }
      for (int i = 0; i < templateIds.length; i++) {
        final long id = templateIds[i];
        final String uid = templateUids[i];
        if (localTemplateUids.containsKey(uid)) {
          idMap.addProjectId(id, localTemplateUids.get(uid));
        }
      }
    }
  }

  /**
   * @return Information about validity of this feature.
   */
  TargetValidator getValidator() {
    return _validator;
  }

  /**
   * @return Id map generated by package
   */
  @Override
  public ImportIdMap getImportIdMap() {
    return _zipExportFile.getImportIdMap();
  }

  /**
   * @return Map of info id/info value
   */
  @Override
  public Map<String, String> getInfos() {
    return _zipExportFile.getInfoMap();
  }

  /**
   * @return The current project
   */
  @Override
  public Project getProject() {
    return _project;
  }

  /**
   * @return The current user
   */
  @Override
  public UserService getUserService() {
    return _userService;
  }

  /**
   * @return The current connection
   */
  @Override
  public ServerConnection getConnection() {
    return ((PublicAccess)_project).getConnection();
  }

  /**
   * @return The export file
   */
  public ZipExportFile getZipExportFile() {
    return _zipExportFile;
  }

  /**
   * @return All entries of this transport
   */
  public List<FeatureEntry> getEntries() {
    // Read-only views; callers cannot change the selection.
    return Collections.unmodifiableList(_entries);
  }

  /**
   * @return Extra entries that are not selected but children of selected entries
   */
  List<FeatureEntry> getExtraEntries() {
    return Collections.unmodifiableList(_extraEntries);
  }

  /**
   * @return All entry entities of this transport
   */
  public List<FeatureEntry> getEntityEntries() {
    return Collections.unmodifiableList(_entities);
  }

  /**
   * Checks all contained entries for the existence of the given id
   *
   * @param id The id of the searched element
   * @return The feature entry or null if not contained
   */
  @Override
  public FeatureEntry getEntry(final long id) {
    FeatureEntry entry = _entriesById.get(id);
    if (entry == null) {
      entry = _entitiesById.get(id);
    }
    return entry;
  }


  /*
  * Delegated methods from validator
  * ********************************************************************
  */

  /**
   * @return Delegated method from validator
   */
  public List<String> getLanguages() {
    return _validator.getLanguages();
  }

  /**
   * @return Delegated method from validator
   */
  public List<String> getResolutions() {
    return _validator.getResolutions();
  }

  /**
   * @return Delegated method from validator
   */
  public List<String> getTemplateSets() {
    return _validator.getTemplateSets();
  }

  /**
   * @return Delegated method from validator
   */
  public String getServerName() {
    return _validator.getServerName();
  }

  /**
   * @return Delegated method from validator
   */
  public String getServerVersion() {
    return _validator.getServerVersion();
  }

  /**
   * @return Delegated method from validator
   */
  public String getProjectName() {
    return _validator.getProjectName();
  }

  /**
   * @return Delegated method from validator
   */
  Date getRevisionTime() {
    return _validator.getRevisionTime();
  }

  /**
   * @return Delegated method from validator
   */
  public long getRevisionId() {
    return _validator.getRevisionId();
  }

  /**
   * @return Delegated method from validator
   */
  public boolean getRelease() {
    return _validator.getRelease();
  }

  /**
   * @return Delegated method from validator
   */
  public List<FeatureError> getErrors() {
    return _validator.getErrors();
  }

  /**
   * @return Delegated method from validator.
   */
  public int getWarningCount() {
    // Counts only WARNING-level entries among the validator's global errors; per-entry errors are
    // not included.
    int count = 0;

    for (FeatureError error : _validator.getErrors()) {
      if (FeatureError.Level.WARNING == error.getErrorLevel()) {
        count++;
      }
    }

    return count;
  }
  // *** ****************** END DELEGATED METHODS ************************/

  /**
   * @return The parsed feature parameters
   * @throws IOException If feature parameters errors
   */
  public FeatureParameters toFeatureParameters() throws IOException {
    // The parameters come from the custom "feature.xml" entry; when assertions are disabled a
    // missing entry reaches the FeatureParameters constructor as null.
    final byte[] bytes = _zipExportFile.getCustomEntry("feature.xml");
    assert bytes != null;
    return new FeatureParameters(bytes);
  }


  /**
   * Gets the admin service
   *
   * @return The available service
   */
  AdminService getAdminService() {
    return getConnection().getService(AdminService.class);
  }

  /**
   * @param storeType The type to be searched for
   * @return A store object
   */
  Store getStore(final Store.Type storeType) {
    return _userService.getStore(storeType, false);
  }


  @Override
  public Class<?> getMappedClass(final String className) throws ClassNotFoundException {
    // Classes resolve through the connection's class loader, so names in the feature file load as
    // server-side types.
    final Connection con = ((PublicAccess)_project).getConnection();
    return con.getClassLoader().loadClass(className);
  }

  /**
   * A reference counts as included if it is a selected entry or any child of one; extra entries
   * alone do not count.
   */
  boolean isIncludedEntry(final ElementReference reference) {
    // explicitly selected entries
    final long id = reference.getId();
    for (final FeatureEntry entry : _entries) {
      if (entry.getId() == id || entry.getAllChildIds().contains(id)) {
        return true;
      }
    }
    return false;
  }

  IDProvider getLocalElement(final ElementReference reference) throws ReferenceMismatchException {
    // containsKey is checked rather than a null result, though addLocalElement never stores null,
    // so unresolved references are looked up again on every call.
    if (_localElements.containsKey(reference)) {
      return _localElements.get(reference);
    }
    final IDProvider element = FeatureUtil.getElement(this, reference);
    addLocalElement(reference, element);
    return element;
  }

  /**
   * Null elements are neither cached nor added to the id map.
   */
  void addLocalElement(final ElementReference reference, final IDProvider element) {
    if (element != null) {
      _localElements.put(reference, element);
      fillIdMap(reference, element);
    }
  }


  @Override
  public IDProvider getLocalElementByGid(final ElementReference reference) {
    // Always null; lookup by GID is not supported for elements here.
    return null;
  }

  /**
   * The id map stores the feature id to local long id, plus uid and project id, so the element can
   * still be found when ids differ between source and target.
   */
  private void fillIdMap(final ElementReference reference, final IDProvider element) {
    final ImportIdMap idMap = _zipExportFile.getImportIdMap();
    idMap.addId(reference.getId(), element.getLongID());
    // Also fill id map with known uid and id and project id so we can find it later if feature id and current id changed
    // e.g. for same element (without feature transport) with different ids (uid stored in content perhaps)
    if (element.hasUid()) {
      idMap.addUid(element.getUidType(), element.getUid(), element.getId());
    }
    if (reference.getProjectId() != null && element instanceof ProjectIdProvider) {
      idMap.addProjectId(reference.getProjectId(), ((ProjectIdProvider)element).getProjectId());
    }
  }

  @Override
  public boolean isReferenceBroken(final ElementReference reference) throws ReferenceMismatchException {
    final IDProvider element = getLocalElement(reference);
    // when not imported and element not available then reference is broken
    return !isIncludedEntry(reference) && element == null;
  }

  @Override
  public boolean isReferenceBroken(final EntityReference reference) {
    // An entity known to the GID registry is never broken. Otherwise, it is broken only when
    // schema and entity type resolve and the entity is absent. A missing schema or type logs a
    // warning and returns false.
    final GidRegistry.GidEntry gidEntry = getGidRegistry().getEntityGidEntry(reference.getGid());
    if (gidEntry == null) {
      final Schema schema = (Schema) getLocalElement(reference.getSchema());
      if (schema != null) {
        final EntityType type = schema.getOrSchema().getEntityType(reference.getEntityType());
        if (type != null) {
          final Entity entity = schema.getSession(false).find(type, reference.getGid());
          return entity == null;
        } else {
          Logging.logWarning("Entity type '" + reference.getEntityType() + "' not found in schema '" + schema.getUid() + '\'', LOGGER);
        }
      } else {
        Logging.logWarning("Schema '" + reference.getSchema().getUid() + "' not found", LOGGER);
      }
    }
    return false;
  }

  GidRegistry getGidRegistry() {
    // Built on first use with the current project id and session id; the user service must be a
    // UserServiceImpl or the cast fails.
    if (_gidRegistry == null) {
      final UserServiceImpl userService = (UserServiceImpl)_userService;
      _gidRegistry = new GidRegistry(
        userService.getManagerProvider().getManager(RegistryManager.class),
        _project.getId(),
        userService.getConnection().getSessionId());
    }
    return _gidRegistry;
  }

  /**
   * Besides the entry itself, uids of all existing local children are added, so references resolve
   * to elements already in the target rather than to ones this import will insert or update.
   */
  private static void addIds(final ImportIdMap idMap, final FeatureEntry entry) {
    if (entry != null) {
      final IDProvider localElement = entry.getLocalElement();
      if (localElement != null) {
        idMap.addId(entry.getId(), localElement.getId());
        if (localElement.hasUid()) {
          idMap.addUid(localElement.getUidType(), localElement.getUid(), localElement.getLongID());
        }
        // its needed to get children here, because we want to reference existing elements
        // not elements which should be inserted/updated
        for (IDProvider child : localElement.getChildren(IDProvider.class, true)) {
          if (child.hasUid()) {
            idMap.addUid(child.getUidType(), child.getUid(), child.getLongID());
          }
        }
      }
    }
  }
}
