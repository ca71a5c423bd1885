/*
 * Holds the state of one export run: the parameters and target file system fixed at construction,
 * plus the current tree node, import-side providers and export file system that package code sets
 * while the export proceeds. The schema export mode for a schema falls back from a per-schema
 * entry to the global mode. Source infos and source ids tie exported elements to earlier records
 * through lookups inherited from AbstractContext. Named object references are collected per
 * exporter class in sorted order.
 */
package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.feature.ElementIdentifier;
import de.galbevo.firstspirit.access.feature.EntityIdentifier;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.ProjectIdProvider;
import de.galbevo.firstspirit.common.GidRegistry;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.store.access.nexport.sync.ElementGid;
import de.galbevo.firstspirit.store.access.nexport.sync.ElementSourceInfo;
import de.galbevo.firstspirit.store.access.nexport.sync.NamedObjectReference;

import java.util.Collection;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Context during export from first-spirit. Holds the export parameters,
 * the target file system and the state of the running export.
 *
 */
public class ExportContext extends AbstractContext implements BaseExportContext {

  private final ExportParameters _exportParameters;
  /**
   * Keyed by the exporter class's simple name, so two exporter classes in different packages with
   * the same simple name share one set; TreeMap and TreeSet keep keys and references sorted,
   * giving a stable iteration order.
   */
  private final SortedMap<String, SortedSet<NamedObjectReference>> _namedObjectReferences;
  private final FileSystem<?> _targetFileSystem;

  /**
   * Run state filled in through the package-private setters; each of these stays null until its
   * setter is called.
   */
  private ExportTreeNode _currentTreeNode;
  private SourceInfoProvider _importSourceInfos;
  private ImportElementProvider _importElementProvider;
  private ExportFileSystem _exportFileSystem;


  public ExportContext(final UserService userService, final ExportParameters exportParameters, final FileSystem<?> targetFileSystem) {
    this(userService, exportParameters, targetFileSystem, null);
  }

  /**
   * Package-private so package code can supply its own GidRegistry; the public constructor passes
   * null instead.
   */
  ExportContext(final UserService userService, final ExportParameters exportParameters, final FileSystem<?> targetFileSystem,
                final GidRegistry gidRegistry) {
    super(userService, gidRegistry);
    this._targetFileSystem = targetFileSystem;
    this._exportParameters = exportParameters;
    this._namedObjectReferences = new TreeMap<>();
  }

  public boolean isRelease() {
    return _exportParameters.isRelease();
  }

  public ExportParameters getExportParameters() {
    return _exportParameters;
  }

  /**
   * A per-schema entry wins, for example a mode stored for schema S is returned for S, while a
   * schema without an entry gets the global mode.
   */
  ExportParameters.SchemaExportMode getSchemaExportMode(final ElementIdentifier schema) {
    final ExportParameters.SchemaExportMode schemaExportMode = _exportParameters.getSchemaExportModes().get(schema);
    if (schemaExportMode != null) {
      return schemaExportMode;
    }
    return _exportParameters.getGlobalSchemaExportMode();
  }

  public Collection<EntityIdentifier> getEntities(final ElementIdentifier schema) {
    return _exportParameters.getExportEntities().get(schema);
  }

  public ExportTreeNode getCurrentTreeNode() {
    return _currentTreeNode;
  }

  void setCurrentTreeNode(final ExportTreeNode currentTreeNode) {
    this._currentTreeNode = currentTreeNode;
    // Only a non-null node is reported to the logging context, so clearing the node with null
    // leaves the logging context's last node in place.
    if (currentTreeNode != null) {
      SyncLoggingContext.get().setCurrentExportTreeNode(SyncLoggingContext.Operation.EXPORT_INIT_FILES, currentTreeNode);
    }
  }

  public ExportFileSystem getExportFileSystem() {
    return _exportFileSystem;
  }

  void setExportFileSystem(final ExportFileSystem exportFileSystem) {
    this._exportFileSystem = exportFileSystem;
  }

  /**
   * Entities share one source info per schema uid and entity type, keyed as
   * "<uid>-<type>-Entities", for example "news-Article-Entities". Other elements look up the
   * source id mapped from their own id, where -1 means no mapping, and a found info is retargeted
   * to this element. A new info is created when nothing was found, and the result is always
   * registered.
   */
  ElementSourceInfo addSourceInfo(final ExportTreeNode node, final IDProvider element, final boolean isEntity) {
    ElementSourceInfo sourceInfo = null;
    if (isEntity) {
      // The cast requires the node to be an EntityTreeNode whenever isEntity is true, otherwise it
      // fails with a ClassCastException.
      final ExportFileSystem.EntityTreeNode entityNode = (ExportFileSystem.EntityTreeNode) node;
      sourceInfo = getEntitySourceInfo(entityNode.getSchema().getUid() + "-" + entityNode.getEntityType().getName() + "-Entities");
    } else {
      final long sourceId = getSourceId(element.getId());
      if (sourceId != -1) {
        sourceInfo = getElementSourceInfo(sourceId);
        if (sourceInfo != null) {
          sourceInfo.updateTarget(element);
        }
      }
    }
    if (sourceInfo == null) {
      sourceInfo = new ElementSourceInfo(node, element, isEntity);
    }

    addSourceInfo(sourceInfo, true);

    return sourceInfo;
  }

  public void addSourceIds(final IDProvider element) {
    Long projectId = null;
    if (element instanceof ProjectIdProvider) {
      projectId = ((ProjectIdProvider) element).getProjectId();
    }

    UUID uuid = null;
    // Reusing the UUID of an existing source info keeps the element's gid; without a mapping,
    // getCreateElementGid receives a null UUID.
    final long sourceId = getSourceId(element.getId());
    if (sourceId != -1) {
      final ElementSourceInfo sourceInfo = getElementSourceInfo(sourceId);
      if (sourceInfo != null) {
        uuid = sourceInfo.getGid().getUUID();
      }
    }

    addSourceIds(element.getId(), projectId, getCreateElementGid(element, uuid));
  }

  private void addSourceIds(final long targetId, final Long targetProjectId, final ElementGid gid) {
    addSourceId(targetId, gid.getId());
    // The project id mapping is added only for elements that are ProjectIdProviders.
    if (targetProjectId != null) {
      addSourceProjectId(targetProjectId, gid.getProjectId());
    }
  }

  @Override
  public void addNamedObjectReference(Class<? extends GlobalExporter> exporterClass, NamedObjectReference reference) {
    final String exporterName = exporterClass.getSimpleName();
    // The set is created on the first reference for an exporter; a reference equal to one already
    // present is not added again.
    SortedSet<NamedObjectReference> references = _namedObjectReferences.computeIfAbsent(exporterName, k -> new TreeSet<>());
    references.add(reference);
  }

  @Override
  public SortedMap<String, SortedSet<NamedObjectReference>> getNamedObjectReferences() {
    // Returns the internal map itself, so callers see later additions and can change it.
    return _namedObjectReferences;
  }

  SourceInfoProvider getImportSourceInfos() {
    return _importSourceInfos;
  }

  void setImportSourceInfos(final SourceInfoProvider importSourceInfos) {
    this._importSourceInfos = importSourceInfos;
  }

  ImportElementProvider getImportElementProvider() {
    return _importElementProvider;
  }

  void setImportElementProvider(final ImportElementProvider importElementProvider) {
    this._importElementProvider = importElementProvider;
  }

  FileSystem<?> getTargetFileSystem() {
    return _targetFileSystem;
  }
}
