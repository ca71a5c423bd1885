/*
 * Packs chosen store elements and dataset entities into a ZIP-based feature or update file.
 * addElement, addElements and addEntities only collect input into three per-instance collections,
 * and writeUpdateFile reads them, so everything must be added before writing. When writing,
 * non-hierarchic elements are expanded to their non-folder descendants and merged with the
 * hierarchic ones in a sorted set. Children already covered by another entry are removed, and the
 * parent path folders are derived. Folders, leaves, schemas with their entities, comma-joined id
 * lists, feature.xml and optional global export files are then added to one ZipExportFile, which
 * is streamed out last.
 */
package de.galbevo.firstspirit.store.access.feature;

import de.galbevo.common.base.Logging;
import de.galbevo.common.function.Generator;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.LicenseException;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.feature.FeatureParameters;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplateFolder;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.access.store.templatestore.ScriptFolder;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowFolder;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.license.LicenseService;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.firstspirit.store.access.io.ZipExportFile;
import de.galbevo.firstspirit.store.access.io.ZipExportFileEntry;
import de.galbevo.firstspirit.store.access.io.ZipExportProgressListener;
import de.galbevo.firstspirit.store.access.nexport.BaseExportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.GlobalFileInfo;
import de.galbevo.firstspirit.store.access.nexport.exporter.GlobalFilesInfo;
import de.galbevo.firstspirit.store.access.templatestore.SchemaExportHelper;
import de.galbevo.firstspirit.store.access.templatestore.SchemaImpl;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Creator der Update-Dateien.
 */
public class FeatureCreator {

  /**
   * Passed as the logging category when an entity without a gid is skipped during writing.
   */
  private static final Class<?> LOGGER = FeatureCreator.class;

  // Sortierpriorität: spätere Einträge werden zuerst einsortiert.
  private static final List<Store.Type> STORE_PRIORITY = new ArrayList<Store.Type>();

  static {
    // Because comparePriority ranks a higher index first, template store elements sort before
    // media store ones, and site store elements sort last among the listed stores. A store type
    // missing from this list gets index -1 and sorts after all listed ones.
    STORE_PRIORITY.add(Store.Type.SITESTORE);
    STORE_PRIORITY.add(Store.Type.PAGESTORE);
    STORE_PRIORITY.add(Store.Type.GLOBALSTORE);
    STORE_PRIORITY.add(Store.Type.CONTENTSTORE);
    STORE_PRIORITY.add(Store.Type.MEDIASTORE);
    STORE_PRIORITY.add(Store.Type.TEMPLATESTORE);
  }

  // Sortierpriorität: spätere Einträge werden zuerst einsortiert.
  private static final List<Class<? extends StoreElement>> ELEMENT_PRIORITY =
      new ArrayList<Class<? extends StoreElement>>();

  static {
    // Uses the same rule as STORE_PRIORITY: Script (index 7) sorts before PageTemplate (index 0).
    // A class whose interface is not listed gets -1 and goes last within its store.
    ELEMENT_PRIORITY.add(PageTemplate.class);
    ELEMENT_PRIORITY.add(SectionTemplate.class);
    ELEMENT_PRIORITY.add(FormatTemplateFolder.class);
    ELEMENT_PRIORITY.add(FormatTemplate.class);
    ELEMENT_PRIORITY.add(WorkflowFolder.class);
    ELEMENT_PRIORITY.add(Workflow.class);
    ELEMENT_PRIORITY.add(ScriptFolder.class);
    ELEMENT_PRIORITY.add(Script.class);
  }

  /**
   * Orders elements by store priority, then by element interface priority, then by their natural
   * order. The leaf TreeSet uses this comparator instead of equals, so a result of 0 means the two
   * elements are treated as the same entry.
   */
  final static Comparator<IDProvider> ELEMENT_COMPARATOR = new Comparator<IDProvider>() {
    @Override
    public int compare(final IDProvider element1, final IDProvider element2) {
      int result = comparePriority(STORE_PRIORITY,
                                   element1.getStore().getType(),
                                   element2.getStore().getType());
      if (result != 0) {
        return result;
      }
      result = comparePriority(ELEMENT_PRIORITY,
                               getElementInterface(element1),
                               getElementInterface(element2));
      if (result != 0) {
        return result;
      }
      result = element1.compareTo(element2);
      // Two distinct elements whose compareTo returns 0 would otherwise collapse into one set
      // entry, so the long id breaks the tie. Only equal long ids still give 0.
      if ((result == 0) && !element1.equals(element2)) {
        result = element1.getLongID().compareTo(element2.getLongID());
      }
      return result;
    }

    <T> int comparePriority(final List<T> priorityList, final T o1, final T o2) {
      // indexOf returns -1 for a value not in the list. Example: TEMPLATESTORE (5) against
      // SITESTORE (0) gives p1 > p2 and returns -1, so the template element comes first.
      final int p1 = priorityList.indexOf(o1);
      final int p2 = priorityList.indexOf(o2);
      if (p1 > p2) {
        return -1;
      } else if (p2 > p1) {
        return 1;
      } else {
        return 0;
      }
    }

    // Only the interfaces declared directly by the concrete class are checked, and the first one
    // found in ELEMENT_PRIORITY wins. Without a match the concrete class itself is returned, and
    // comparePriority then gives it -1.
    Class<? extends IDProvider> getElementInterface(final IDProvider element) {
      Class<? extends IDProvider> clazz = element.getClass();
      for (final Class<?> c : clazz.getInterfaces()) {
        if (ELEMENT_PRIORITY.contains(c)) {
          //noinspection unchecked
          clazz = (Class<? extends IDProvider>) c;
          break;
        }
      }
      return clazz;
    }
  };

  /**
   * Supplies the project, the revision and the export context for writing.
   */
  private final UserService _userService;
  private final boolean _release;
  /**
   * Non-hierarchic elements, which writeUpdateFile expands to their leaves.
   */
  private final List<IDProvider> _updateElements;
  /**
   * Hierarchic elements, which are kept as single entries and flagged with HierarchicElement in
   * the ZIP.
   */
  private final List<IDProvider> _hierarchicUpdateElements;
  /**
   * Entities grouped by schema. Repeated calls append to the same list, so duplicates are kept.
   */
  private final Map<Schema, List<Entity>> _schema2Entities;
  private ZipExportProgressListener _progressListener;

  /**
   * Erzeugt einen Update-Creator.
   *
   * @param userService {@link UserService} Benutzer Session
   * @param release     legt fest, ob es sich um ein Feature (= {@code false})
   *                    / Release-Feature (= {@code true} handelt.
   */
  public FeatureCreator(final UserService userService, final boolean release) {
    // The license check runs before any field is set, so a LicenseException leaves no usable
    // instance.
    final LicenseService licenseService = userService.getConnection().getService(LicenseService.class);
    if (!licenseService.isFeatureLicensed("packagepool")) {
      throw new LicenseException("feature transport not licensed", "packagepool");
    }
    _userService = userService;
    _release = release;
    _updateElements = new ArrayList<IDProvider>();
    _hierarchicUpdateElements = new ArrayList<IDProvider>();
    _schema2Entities = new HashMap<Schema, List<Entity>>();
    _progressListener = null;
  }

  /**
   * Setzt einen Listener, um den Fortschritt des Exportvorgangs mitzubekommen.
   *
   * @param progressListener {@link ZipExportProgressListener}
   */
  public void setProgressListener(final ZipExportProgressListener progressListener) {
    _progressListener = progressListener;
  }

  /**
   * Fügt ein Element hinzu.
   *
   * @param element {@link IDProvider} Das hinzuzufügende Element.
   */
  public void addElement(final IDProvider element) {
    // A dataset is never stored as an element. Its entity goes into the schema map under its table
    // template's schema and is written in the schema section, so the gid check in addEntities
    // applies to it.
    if (element instanceof Dataset) {
      final Dataset dataset = (Dataset) element;
      addEntities(dataset.getTableTemplate().getSchema(), Collections.singletonList(dataset.getEntity()));
    } else {
      // FeatureUtil.isHierarchic decides whether the element is expanded to leaves or kept whole
      // when writing.
      if (FeatureUtil.isHierarchic(element)) {
        _hierarchicUpdateElements.add(element);
      } else {
        _updateElements.add(element);
      }
    }
  }

  /**
   * Fügt eine Liste von Elementen hinzu.
   *
   * @param elements {@link Collection} Die hinzuzufügenden Elemente.
   */
  public void addElements(final Collection<IDProvider> elements) {
    for (final IDProvider element : elements) {
      addElement(element);
    }
  }

  /**
   * Fügt die Entities eines Schemas hinzu.
   *
   * @param schema   Das zu verwendende Struktur-Schema.
   * @param entities {@link List} Die hinzuzufügenden Entities.
   */
  public void addEntities(final Schema schema, final List<Entity> entities) {
    // check gids
    for (final Entity entity : entities) {
      // Every gid is checked before anything is stored, so a rejected list leaves the map
      // unchanged.
      if (entity.getGid() == null) {
        throw new IllegalArgumentException("Entity '" + entity.getIdentifier() + "' has no gid - transport not allowed");
      }
    }

    // add entities
    List<Entity> entries = _schema2Entities.get(schema);
    if (entries == null) {
      entries = new ArrayList<Entity>();
      _schema2Entities.put(schema, entries);
    }
    entries.addAll(entities);
  }

  /**
   * Schreibt das Update mit den hinzugefügten Elementen in eine Datei.
   *
   * @param featureParameters {@link FeatureParameters Parameter des Updates}.
   * @param file              {@link File Datei}, in welche das Update geschrieben wird.
   */
  public File writeUpdateFile(final FeatureParameters featureParameters, final File file) throws IOException {
    // On any failure the stream is closed and the partial file is deleted, with deleteOnExit as a
    // fallback if deletion fails. IOExceptions are rethrown as they are, and any other Throwable,
    // including IllegalStateException from a global file generator, is wrapped in an IOException.
    final FileOutputStream out = new FileOutputStream(file);
    try {
      writeUpdateFile(featureParameters, out);
      return file;
    } catch (Throwable e) {
      IoUtil.safeClose(out);
      if (file.exists() && !file.delete()) {
        file.deleteOnExit();
      }
      if (e instanceof IOException) {
        throw (IOException) e;
      } else {
        throw IoUtil.newIoException("Error writing feature file '" + file + "' - " + e, e);
      }
    } finally {
      IoUtil.safeClose(out);
    }
  }

  /**
   * Schreibt das Update mit den hinzugefügten Elemente in einen Output-Stream.
   *
   * @param featureParameters {@link FeatureParameters Parameter des Updates}.
   * @param out               {@link OutputStream Stream}, auf welchem das Update geschrieben wird.
   */
  public void writeUpdateFile(
      final FeatureParameters featureParameters,
      final OutputStream out) throws IOException {
    final ZipExportFile exportFile = new ZipExportFile(_userService.getProject());
    exportFile.setProgressListener(_progressListener);
    // feature.xml has no base directory, and its bytes come from featureParameters.toByteArray()
    // through the generator.
    exportFile.addCustomEntry(new ZipExportFile.DefaultCustomEntryExportHandler(
        null,
        "feature.xml",
        new Generator<byte[]>() {
          @Override
          public byte[] invoke() {
            return featureParameters.toByteArray();
          }
        }));

    // UpdateName
    final String featureName = featureParameters.getFeatureName();
    if (!StringUtil.isEmpty(featureName)) {
      // Newlines are escaped as a backslash followed by n, so a name like "A", newline, "B" is
      // stored on one line as A\nB.
      exportFile.putInfoEntry("UpdateName", StringUtil.replaceInString(featureName, "\n", "\\n"));
    }

    // ExportRevision
    final Revision revision = _userService.getRevision();
    if (revision != null) {
      exportFile.putInfoEntry("ExportRevisionId", String.valueOf(revision.getId()));
      // Stored as epoch milliseconds followed by Date.toString() in parentheses.
      final Date time = new Date(revision.getCommitOrCreationTime());
      exportFile.putInfoEntry("ExportRevisionTime", String.valueOf(time.getTime()) + " (" + time + ')');
    }

    // Release or Feature
    exportFile.putInfoEntry("ExportRelease", String.valueOf(_release));

    // FEATURE VERSION
    exportFile.putInfoEntry("FeatureVersion", String.valueOf(1));

    final Set<IDProvider> leafs = new TreeSet<IDProvider>(ELEMENT_COMPARATOR);
    // Einträge in der vorgegebenen Reihenfolge hinzufügen
    for (final IDProvider element : _updateElements) {
      // Elements that are not DefaultStoreElement are skipped without notice, because addEntry
      // needs that type.
      if (!(element instanceof DefaultStoreElement)) continue;
      // Alle Leafs ermitteln
      addLeafs(leafs, element);
    }
    // Hierarchic elements, including folders, enter the set as they are and are not expanded.
    for (final IDProvider hierarchicElement : _hierarchicUpdateElements) {
      leafs.add(hierarchicElement);
    }

    // Kindelemente von Ordnern entfernen
    final Set<IDProvider> subTreeChilds = new HashSet<IDProvider>();

    // Collects every child that getChildren returns with the flag true, for every entry. Example:
    // if hierarchic folder F and leaf L below F are both present, L is collected here and removed
    // below, leaving only F.
    for (final IDProvider element : leafs) {
      // Alle untergeordneten Elemente holen
      for (final IDProvider child : element.getChildren(IDProvider.class, true)) {
        subTreeChilds.add(child);
      }
    }

    // Leaf-Elemente entfernen, die bereits mit einem Oberordner erfasst werden
    final Iterator<IDProvider> toRemove = subTreeChilds.iterator();
    // The iterator also empties subTreeChilds, which is not used afterwards.
    while (toRemove.hasNext()) {
      final IDProvider childToRemove = toRemove.next();
      leafs.remove(childToRemove);
      toRemove.remove();
    }

    // A HashSet, so a folder shared by several leaves is added only once.
    final Set<IDProvider> folders = new HashSet<IDProvider>();
    for (final IDProvider leaf : leafs) {
      // Pfad-Elemente erzeugen
      addPathFolders(folders, leaf);
    }

    // TreeMaps keep ids in ascending order, so each keys list and values list written below line
    // up position by position.
    final Map<Long, String> updateFolderIds = new TreeMap<Long, String>();
    final Map<Long, String> updateLeafIds = new TreeMap<Long, String>();
    final Map<Long, String> updateSchemaIds = new TreeMap<Long, String>();
    final Map<Long, String> updateEntityIds = new TreeMap<Long, String>();

    //Ordner-Instanzen in ZIP packen
    final Iterator<IDProvider> folderIter = folders.iterator();
    while (folderIter.hasNext()) {
      final IDProvider folder = folderIter.next();
      // Folders are added with false and leaves with true. Removing each folder after adding it
      // empties the set.
      exportFile.addEntry((DefaultStoreElement) folder, false);
      updateFolderIds.put(folder.getId(), FeatureUtil.getName(folder));
      // Ordner nur einmal hinzufügen
      folderIter.remove();
    }

    // Blätter (Element) in ZIP packen
    for (final IDProvider leaf : leafs) {
      final ZipExportFileEntry entry = exportFile.addEntry((DefaultStoreElement) leaf, true);
      updateLeafIds.put(leaf.getId(), FeatureUtil.getName(leaf));
      // A List lookup by equals marks only leaves that came from the hierarchic list.
      if (_hierarchicUpdateElements.contains(leaf)) {
        entry.putInfoEntry("HierarchicElement", String.valueOf(true));
      }
    }

    // Schemas in ZIP packen
    for (final Map.Entry<Schema, List<Entity>> schemaEntry : _schema2Entities.entrySet()) {
      // Entities are grouped by entity type per schema. An entity whose type does not belong to
      // the schema aborts the whole write with IllegalArgumentException.
      final SchemaImpl schema = (SchemaImpl) schemaEntry.getKey();
      final Collection<? extends EntityType> types = schema.getOrSchema().getEntityTypes();
      final List<Entity> entities = schemaEntry.getValue();
      final Map<EntityType, List<Entity>> exportEntities = new HashMap<EntityType, List<Entity>>();
      for (final Entity entity : entities) {
        if (!types.contains(entity.getEntityType())) {
          throw new IllegalArgumentException("Illegal EntityType for entity: " + entity);
        }
        final UUID gid = entity.getGid();
        // An entity without a gid is logged and left out, not rejected.
        if (gid != null) {
          List<Entity> entityList = exportEntities.get(entity.getEntityType());
          if (entityList == null) {
            entityList = new ArrayList<Entity>();
            exportEntities.put(entity.getEntityType(), entityList);
          }
          entityList.add(entity);
          // Keyed by technical id across all schemas, so a later entity with the same technical id
          // replaces the earlier mapping.
          updateEntityIds.put(ContentUtil.getTechnicalId(entity), gid.toString());
        } else {
          Logging.logWarning("Entity '" + entity.getEntityType() + '#' + ContentUtil.getTechnicalId(entity) + "' has no gid", LOGGER);
        }
      }
      exportFile.addEntities(schema, new SchemaExportHelper(schema, exportEntities));
      updateSchemaIds.put(schema.getId(), FeatureUtil.getName(schema));
    }

    // Listen der Ids aktualisieren
    exportFile.putInfoEntry("ElementIds", StringUtil.implode(updateLeafIds.keySet(), ","));
    exportFile.putInfoEntry("ElementUids", StringUtil.implode(updateLeafIds.values(), ","));

    exportFile.putInfoEntry("ExtraElementIds", StringUtil.implode(updateFolderIds.keySet(), ","));
    exportFile.putInfoEntry("ExtraElementUids", StringUtil.implode(updateFolderIds.values(), ","));

    exportFile.putInfoEntry("SchemaElementIds", StringUtil.implode(updateSchemaIds.keySet(), ","));
    exportFile.putInfoEntry("SchemaElementUids", StringUtil.implode(updateSchemaIds.values(), ","));

    exportFile.putInfoEntry("EntityIds", StringUtil.implode(updateEntityIds.keySet(), ","));
    exportFile.putInfoEntry("EntityUuids", StringUtil.implode(updateEntityIds.values(), ","));

    // Eintraege fuer globalen Export
    addGlobalExportEntries(exportFile, featureParameters, _userService);

    // Daten exportieren
    exportFile.exportEntries(out);
  }

  /**
   * Returns without adding anything when the parameters are null or no global export is selected.
   * The context is closed in finally even if the export throws.
   */
  private void addGlobalExportEntries(final ZipExportFile exportFile, final FeatureParameters featureParameters, final UserService userService) {
    if (featureParameters == null) {
      return;
    }

    final EnumSet<ExportUtil.GlobalExport> globalExportConstraints = featureParameters.getGlobalExports();
    if (globalExportConstraints.isEmpty()) {
      return;
    }

    final BaseExportContext context = new FeatureExportContext(userService);
    try {
      final List<? extends GlobalFileInfo> exportFiles = ExportUtil.globalExport(context, globalExportConstraints);

      final List<GlobalFileInfo> globalFileInfos = new ArrayList<GlobalFileInfo>();
      for (final GlobalFileInfo globalFileInfo : exportFiles) {
        // Each global file becomes its own entry, and afterwards a GlobalFilesInfo listing all of
        // them is added as one more entry.
        exportFile.addCustomEntry(createCustomEntryHandler(globalFileInfo));
        globalFileInfos.add(globalFileInfo);
      }

      final GlobalFilesInfo globalFilesInfo = new GlobalFilesInfo(globalFileInfos);
      exportFile.addCustomEntry(createCustomEntryHandler(globalFilesInfo));
    } finally {
      IoUtil.safeClose(context);
    }
  }

  private ZipExportFile.DefaultCustomEntryExportHandler createCustomEntryHandler(final GlobalFileInfo globalFileInfo) {
    // The path is copied before "global" is prepended. For internal files ".FirstSpirit" goes
    // second: path a, b gives "global/.FirstSpirit/a/b".
    final List<String> path = new ArrayList<String>(globalFileInfo.getPath());
    path.add(0, "global");
    if (globalFileInfo.isInternal()) {
      path.add(1, ".FirstSpirit");
    }

    final String baseDir = StringUtil.implode(path, "/");
    return new ZipExportFile.DefaultCustomEntryExportHandler(
        baseDir,
        globalFileInfo.getName(),
        new Generator<byte[]>() {
          @Override
          public byte[] invoke() {
            // The whole export stream is read into memory. An IOException is wrapped in
            // IllegalStateException because invoke declares no checked exceptions.
            try {
              final InputStream export = globalFileInfo.export();
              final ByteArrayOutputStream out = new ByteArrayOutputStream();
              IoUtil.copyStream(export, out);
              return out.toByteArray();
            } catch (IOException e) {
              throw new IllegalStateException(e);
            }
          }
        });
  }

  /**
   * Recurses through folders, so only non-folder descendants are added, and an empty folder adds
   * nothing.
   */
  private static void addLeafs(final Set<IDProvider> leafs, final IDProvider element) {
    if (element.isFolder()) {
      // Untergeordnete Elemente holen
      for (final IDProvider child : element.getChildren(IDProvider.class)) {
        addLeafs(leafs, child);
      }
    } else {
      leafs.add(element);
    }
  }

  /**
   * Walks upward until the parent is null or a root and excludes the root. addFirst builds the
   * path from top to bottom.
   */
  private static void addPathFolders(final Set<IDProvider> folders, final IDProvider element) {
    final LinkedList<StoreElement> path = new LinkedList<StoreElement>();
    for (StoreElement parent = element.getParent(); (parent != null) && !FeatureUtil.isRoot(parent); parent = parent.getParent()) {
      path.addFirst(parent);
    }
    for (final StoreElement pathElement : path) {
      // Pfadelemente hinzufügen
      if (FeatureUtil.isPathEntry(pathElement)) {
        folders.add((IDProvider) pathElement);
      }
    }
  }
}
