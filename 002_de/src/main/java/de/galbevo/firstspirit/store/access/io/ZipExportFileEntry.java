package de.galbevo.firstspirit.store.access.io;

import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.pagestore.SectionReference;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplates;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplates;
import de.galbevo.firstspirit.access.store.templatestore.MasterTemplate;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplates;
import de.galbevo.firstspirit.access.store.templatestore.Schemes;
import de.galbevo.firstspirit.access.store.templatestore.Scripts;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplates;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.access.store.templatestore.Workflows;
import de.galbevo.firstspirit.common.ClassMapper;
import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.store.access.AccessStoreBuilder;
import de.galbevo.firstspirit.store.access.AccessStoreContext;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.DefaultStoreRoot;
import de.galbevo.firstspirit.store.access.LocalElementCache;
import de.galbevo.firstspirit.store.access.StoreElementCache;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * This class represents a datum (a {@link de.galbevo.firstspirit.store.access.DefaultStoreRoot} or a
 * {@link DefaultStoreElement}) in the {@link ZipExportFile}.
 */
@SuppressWarnings({"UnusedDeclaration"})
public class ZipExportFileEntry implements Comparable<ZipExportFileEntry> {
    /** The class name of a {@link de.galbevo.firstspirit.store.access.DefaultStoreElement}. */
    public static final String INFO_STORE_ELEMENT_CLASS = "StoreElementClass";

    /** The ID of a {@link de.galbevo.firstspirit.store.access.DefaultStoreElement}. */
    public static final String INFO_STORE_ELEMENT_ID = "StoreElementID";

    /** The name of a {@link de.galbevo.firstspirit.store.access.DefaultStoreElement}. */
    public static final String INFO_STORE_ELEMENT_NAME = "StoreElementName";

    /** The project-ID of a {@link de.galbevo.firstspirit.store.access.DefaultStoreElement}. */
    public static final String INFO_STORE_ELEMENT_PROJECT_ID = "StoreElementProjectId";
    /** The last revision of a {@link de.galbevo.firstspirit.store.access.DefaultStoreElement}. */
    public static final String INFO_STORE_ELEMENT_REVISION = "StoreElementRevision";
    /** The time of last revision of a {@link de.galbevo.firstspirit.store.access.DefaultStoreElement}. */
    public static final String INFO_STORE_ELEMENT_REVISION_TIME = "StoreElementRevisionTime";

    /** The class name of the parent element of a {@link de.galbevo.firstspirit.store.access.DefaultStoreElement}. */
    public static final String INFO_PARENT_ELEMENT_CLASS = "ParentElementClass";

    /** The ID of the parent element of a {@link de.galbevo.firstspirit.store.access.DefaultStoreElement}. */
    public static final String INFO_PARENT_ELEMENT_ID = "ParentElementID";

    /** The name of the parent element of a {@link de.galbevo.firstspirit.store.access.DefaultStoreElement}. */
    public static final String INFO_PARENT_ELEMENT_NAME = "ParentElementName";

    /** The class name of the root element of a {@link de.galbevo.firstspirit.store.access.StoreRoot}. */
    public static final String INFO_ROOT_ELEMENT_CLASS = "RootElementClass";

    /** The ID of the root element of a {@link de.galbevo.firstspirit.store.access.StoreRoot}. */
    public static final String INFO_ROOT_ELEMENT_ID = "RootElementID";
    /** The name of the root element of a {@link de.galbevo.firstspirit.store.access.StoreRoot}. */
    public static final String INFO_ROOT_ELEMENT_NAME = "RootElementName";


    /** Required external ids as <code>**,**,...</code>. */
    public static final String INFO_REQUIRED_ID_REFERENCES = "RequiredIdReferences";

    /** Required external project ids as <code>**,**,...</code>. */
    public static final String INFO_REQUIRED_PROJECT_ID_REFERENCES = "RequiredProjectIdReferences";

    /** Optional external ids as <code>**,**,...</code>. */
    public static final String INFO_OPTIONAL_ID_REFERENCES = "OptionalIdReferences";

    /** Optional external project ids as <code>**,**,...</code>. */
    public static final String INFO_OPTIONAL_PROJECT_ID_REFERENCES = "OptionalProjectIdReferences";

    /** Prefix for external reference (<code>prefix##</code>). */
    public static final String INFO_REFERENCED_ELEMENT_CLASS = "RefElementClass_";

    /** Prefix external reference (<code>prefix##</code>). */
    public static final String INFO_REFERENCED_ELEMENT_PROJECT_ID = "RefElementProjectId_";

    /** Prefix external reference (<code>prefix##</code>). */
    public static final String INFO_REFERENCED_ELEMENT_UID = "RefElementUid_";

    /** All ids of all children elements of a {@link de.galbevo.firstspirit.store.access.DefaultStoreElement}. */
    public static final String INFO_CHILD_IDS = "ChildIDs";

    /** All project ids of all children elements of a {@link de.galbevo.firstspirit.store.access.DefaultStoreElement}. */
    public static final String INFO_PROJECT_IDS = "ProjectIDs";

    /** The path of a {@link de.galbevo.firstspirit.store.access.DefaultStoreElement}. */
    public static final String INFO_TREE_PATH = "Path";
    // Counterpart to the ID path above, holding UIDs instead of IDs.
    public static final String INFO_UID_TREE_PATH = "UidPath";

    /** The store type of the export ({@link de.galbevo.firstspirit.access.store.Store.Type}. */
    public static final String INFO_STORE = "Store";

    /** The ID of a {@link de.galbevo.firstspirit.store.access.templatestore.MetaTemplate}. */
    public static final String INFO_META_ID = "MetaTemplateID";

    /** The name of a {@link de.galbevo.firstspirit.store.access.templatestore.MetaTemplate}. */
    public static final String INFO_META_NAME = "MetaTemplateName";

    /**
     * All the metatemplates used to store localized templateName attributes.
     */
    public static final String INFO_TEMPLATE_ID_UID = "TemplateName_";

    /**
     * The name of the file containing the xml export of a {@link de.galbevo.firstspirit.store.access.DefaultStoreElement}.
     */
    public static final String STORE_ELEMENT_FILE_NAME = "StoreElement.xml";

    /** The name of the file containing the external attributes info of a {@link de.galbevo.firstspirit.store.access.DefaultStoreElement}. */
    public static final String EXTERNAL_ATTRIBUTES_FILE_NAME = "ExternalAttributes.xml";

    /** The name of the file containing the meta info of a {@link de.galbevo.firstspirit.store.access.DefaultStoreElement}. */
    public static final String META_FILE_NAME = "Meta.xml";

    /** Value for HIERARCHIC_ELEMENT attribute. */
    public static final String HIERARCHIC_ELEMENT = "HierarchicElement";

    /**
     * All entity types indicating the version of a local fs-entities.jar and whether the entities is available. An empty list means the required entity types are
     * unknown.
     */
    public static final String INFO_REQUIRED_ENTITY_TYPES = "RequiredEntityTypes";

    private final ZipInfoMap _info;
    private final ZipExportFile _exportFile;

    private final String _entryBaseDir;
    private final boolean _exportChildren;
    private final StoreElementCache _elementCache;

    private DefaultStoreElement _element;
    private Map<Long, Map<?, ?>> _externalAttributes;

    /**
     * Call when importing a {@link ZipExportFileEntry} to evaluate the info for the entry.
     *
     * @param exportFile the export file the entry belongs to
     * @param entryBaseDir the base directory of the entry within the export file.
     * @throws FileNotFoundException is the info file for this entry does not exist within the export-file.
     */
    protected ZipExportFileEntry(final ZipExportFile exportFile,
                                 final String entryBaseDir) throws IOException {
        _exportFile = exportFile;
        _entryBaseDir = entryBaseDir;

        _info = new ZipInfoMap();
        // An entry read from an archive always treats its stored XML as containing the children.
        _exportChildren = true;
        _elementCache = new LocalElementCache();
        updateInfo();
    }

    /**
     * Used for exporting.
     *
     * @param element the element to be exported.
     * @param exportChildren a boolean indicating whether children should also be exported.
     * @throws IOException
     */
    protected ZipExportFileEntry(final ZipExportFile exportFile, final DefaultStoreElement element, final boolean exportChildren) throws IOException {
        // Without an explicit base directory the element's ID is used, so element 4711 is exported
        // under "4711/".
        this(exportFile, element, Long.toString(element.getId()), exportChildren);
    }

    /**
     * Used for exporting.
     *
     * @param element the element to be exported.
     * @param entryBaseDir the base directory of the entry.
     * @param exportChildren a boolean indicating whether children should also be exported.
     * @throws IOException
     */
    protected ZipExportFileEntry(final ZipExportFile exportFile,
                                 final DefaultStoreElement element,
                                 final String entryBaseDir,
                                 final boolean exportChildren) throws IOException {
        _element = element;
        _exportFile = exportFile;

        _info = new ZipInfoMap();
        _entryBaseDir = entryBaseDir;
        _exportChildren = exportChildren;
        // The external attributes are taken from the element at construction time, so changes made
        // to them afterwards are not part of the export.
        _externalAttributes = element.exportExternalAttributes(exportChildren);
        _elementCache = new LocalElementCache();
        updateInfo();
    }

    /**
     * Used to import the entry as stored in this {@link ZipExportFileEntry}.<br/> The {@link de.galbevo.firstspirit.access.store.StoreElement} is imported and the
     * imported element is stored as an attribute of this {@link ZipExportFileEntry}.
     *
     * @param parent the parent element of the imported element.
     * @throws IOException
     */
    public StoreElement importElement(final DefaultStoreElement parent) throws IOException {
        return importElement(parent, true);
    }

    /**
     * Used to import the entry as stored in this {@link ZipExportFileEntry}.<br/> The {@link de.galbevo.firstspirit.access.store.StoreElement} is imported and the
     * imported element is stored as an attribute of this {@link ZipExportFileEntry}.
     *
     * @param parent the parent element of the imported element.
     * @param addElementsToStore boolean indicating whether this element and its possible children should be added to the store.
     * @throws IOException
     */
    public StoreElement importElement(final DefaultStoreElement parent, final boolean addElementsToStore) throws IOException {
        // Import runs only once per entry; later calls return the cached element until reset
        // clears it.
        if (_element == null) {
            updateInfo();
            final Store.Type storeType = Store.Type.forName(_info.get(INFO_STORE));
            ZipEntry entry;
            InputStream in;
            String elementXml;

            entry = _exportFile.getZipFile().getEntry(_entryBaseDir + '/' + STORE_ELEMENT_FILE_NAME);
            in = _exportFile.getZipFile().getInputStream(entry);

            elementXml = new String(ZipExportFile.readFully(in), "UTF-8");
            final Map<String, String> attributes = new TreeMap<String, String>();
            attributes.put("id", String.valueOf(System.currentTimeMillis()));
            // Each import gets a fresh dummy root with its own element cache and the current time
            // as its id, so the parsed tree is never placed in the project's real store and
            // isFromZipImport can recognise it by its store.
            final DummyStoreRoot root = new DummyStoreRoot(this, _exportFile.getProject().getUserService(), _elementCache, attributes, storeType, false);
            _element = (DefaultStoreElement) AccessStoreBuilder.getStoreElement(new AccessStoreContext(root), root, elementXml);
            // Appending to the root needs privileged access; the finally block returns it even
            // when appendChild throws, so the root is not left in privileged mode.
            root.requestPrivilegedAccess();
            try {
                root.appendChild(_element);
            } finally {
                root.returnPrivilegedAccess();
            }


            // Callback order matters to the export file: element parsed, then external attributes,
            // then hook data, then new IDs and caching, then attribute adjustment; each after*
            // call marks the end of one of these phases.
            _exportFile.afterStoreElementImport(_element);

            final ServerConnection connection = (ServerConnection) _element.getUserService().getConnection();
            _element.importExternalAttributes(getExternalAttributes(connection.getClassMapper()));
            _exportFile.afterExternalAttributeImport(_element);

            // The child list is taken once, after the element and its attributes are in place, and
            // reused by the meta, hook and cache loops so all of them see the same set of
            // elements.
            final List<StoreElement> childs = _element.getChildren(StoreElement.class, true).toList();

            // Meta files are only looked for when the info says a meta template was exported; an
            // element or child without its own Meta.xml entry is left unchanged.
            if (_info.containsKey(INFO_META_ID)) {
                entry = _exportFile.getZipFile().getEntry(_entryBaseDir + '/' + META_FILE_NAME);
                if (entry != null) {
                    in = _exportFile.getZipFile().getInputStream(entry);

                    final String metaXml = new String(ZipExportFile.readFully(in), "UTF-8");
                    setMetaDataXml(_element, metaXml);
                }

                for (final StoreElement element : childs) {
                    entry = _exportFile.getZipFile().getEntry(getDataDirPrefix(element) + '/' + META_FILE_NAME);
                    if (entry != null) {
                        in = _exportFile.getZipFile().getInputStream(entry);

                        final String metaXml = new String(ZipExportFile.readFully(in), "UTF-8");
                        setMetaDataXml(element, metaXml);
                    }
                }
            }

            // All hooks import their data before any element gets a new ID, so data written under
            // the exported IDs can still be found through getDataDirPrefix.
            if (_element instanceof ZipExportHook) {
                ((ZipExportHook) _element).importData(this, _exportFile.getZipFile());
            }

            for (final StoreElement element : childs) {
                if (element instanceof ZipExportHook) {
                    ((ZipExportHook) element).importData(this, _exportFile.getZipFile());
                }
            }

            _exportFile.afterImportData(_element);

            if (addElementsToStore) {
                // New IDs are assigned only when the elements are to be added to the store; the
                // shared import ID map lets later entries translate references to elements
                // imported here.
                _element.getNewID(_exportFile.getImportIdMap());
            }
            // The release revision from the exporting project is dropped for every imported
            // element, whether added to the store or not.
            _element.setAttributePublic("releaseRevision", null);

            if (addElementsToStore) {
                // Attach elements to the store
                final DefaultStoreRoot store = parent.getStore();
                // Children are cached one by one as well because the store looks up elements by
                // their own IDs, not only through the root of the imported subtree.
                store.addStoreElementToCache(_element);
                for (final StoreElement element : childs) {
                    store.addStoreElementToCache(element);
                }
            }

            // adjustAttributes runs after new IDs and caching, so hooks that resolve references
            // against the target parent see the elements already in the store.
            if (_element instanceof ZipExportHook) {
                _element.adjustAttributes(this, parent);
                ((ZipExportHook) _element).afterImport(this, _exportFile.getZipFile());
            }

            for (final StoreElement element : childs) {
                if (element instanceof ZipExportHook) {
                    ((ZipExportHook) element).adjustAttributes(this, parent);
                    ((ZipExportHook) element).afterImport(this, _exportFile.getZipFile());
                }
            }
            _exportFile.afterAdjustAttributes(_element);
        }

        return _element;
    }

    /**
     * Get the external attributes for this entries' {@link StoreElement}.
     *
     * @param classMapper maps from the xml class attributes to java class types
     * @return a Map with the external attributes for this entry.
     * @throws IOException if reading the external-attributes file fails
     */
    public Map<Long, Map<?, ?>> getExternalAttributes(final ClassMapper classMapper) throws IOException {
        // Parsed once and cached; on export the map is already set by the constructor, so the
        // archive is never read in that case. A null class mapper falls back to the serializer's
        // default class resolution.
        if (_externalAttributes == null) {
            final ZipEntry entry = _exportFile.getZipFile().getEntry(_entryBaseDir + '/' + EXTERNAL_ATTRIBUTES_FILE_NAME);
            final InputStream in = _exportFile.getZipFile().getInputStream(entry);
            final String externalAttributesSt = new String(ZipExportFile.readFully(in), "UTF-8");

            if (classMapper != null) {
                _externalAttributes = (Map) XmlSerializer.fromXml(new StringReader(externalAttributesSt), classMapper);
            } else {
                _externalAttributes = (Map) XmlSerializer.fromXml(new StringReader(externalAttributesSt));
            }
        }

        return _externalAttributes;
    }

    /**
     * Get the {@link de.galbevo.firstspirit.access.store.StoreElement} represented by this {@link ZipExportFileEntry}.
     *
     * @return DefaultStoreElement a StoreElement (this includes all imported children)
     * @throws IOException
     */
    public DefaultStoreElement getStoreElement() throws IOException {
        // Unlike importElement, this only builds the element tree for reading: no new IDs, no meta
        // data, no store cache and no export file callbacks are involved.
        if (_element == null) {
            updateInfo();
            final Store.Type storeType = Store.Type.forName(_info.get(INFO_STORE));
            ZipEntry entry;
            InputStream in;
            String elementXml;

            entry = _exportFile.getZipFile().getEntry(_entryBaseDir + '/' + STORE_ELEMENT_FILE_NAME);
            in = _exportFile.getZipFile().getInputStream(entry);

            elementXml = new String(ZipExportFile.readFully(in), "UTF-8");

            final Map<String, String> attributes = new TreeMap<String, String>();
            attributes.put("id", String.valueOf(System.currentTimeMillis()));
            final DummyStoreRoot root = new DummyStoreRoot(this, _exportFile.getProject().getUserService(), _elementCache, attributes, storeType, false);
            _element = (DefaultStoreElement) AccessStoreBuilder.parse(new AccessStoreContext(root), root, elementXml);
            root.requestPrivilegedAccess();
            try {
                root.appendChild(_element);
            } finally {
                root.returnPrivilegedAccess();
            }

            entry = _exportFile.getZipFile().getEntry(_entryBaseDir + '/' + EXTERNAL_ATTRIBUTES_FILE_NAME);
            in = _exportFile.getZipFile().getInputStream(entry);

            final String externalAttributesSt = new String(ZipExportFile.readFully(in), "UTF-8");
            _externalAttributes = (Map) XmlSerializer.fromXml(externalAttributesSt);

            _element.importExternalAttributes(_externalAttributes);

            if (_element instanceof ZipExportHook) {
                ((ZipExportHook) _element).importData(this, _exportFile.getZipFile());
                ((ZipExportHook) _element).afterImport(this, _exportFile.getZipFile());
            }

            for (final StoreElement element : _element.getChildren(StoreElement.class, true)) {
                if (element instanceof ZipExportHook) {
                    ((ZipExportHook) element).importData(this, _exportFile.getZipFile());
                    ((ZipExportHook) element).afterImport(this, _exportFile.getZipFile());
                }
            }
        }

        return _element;
    }

    /**
     * Used to write out the {@link DefaultStoreElement} represented by this {@link ZipExportFileEntry} to the
     * {@link ZipOutputStream}.
     *
     * @param zout the output-stream to write to.
     * @throws IOException if an IO-error occurs while writing.
     */
    public void exportElement(final ZipOutputStream zout) throws IOException {
        // beforeExport runs before updateInfo so changes the export file makes to the element are
        // reflected in the written info.
        _exportFile.beforeExport(_element);

        updateInfo();


        // Write out the element's xml
        ZipEntry entry = new ZipEntry(_entryBaseDir + '/' + STORE_ELEMENT_FILE_NAME);
        // Each file is its own zip entry below the base directory and must be closed before the
        // next putNextEntry, otherwise the stream rejects the next entry.
        zout.putNextEntry(entry);
        zout.write(getEncodingProlog("UTF-8").getBytes("UTF-8"));
        zout.write(_element.toXml(_exportChildren).getBytes("UTF-8"));
        zout.closeEntry();

        // Write the external attributes
        entry = new ZipEntry(_entryBaseDir + '/' + EXTERNAL_ATTRIBUTES_FILE_NAME);
        zout.putNextEntry(entry);
        zout.write(XmlSerializer.toXml(_externalAttributes).getBytes("UTF-8"));
        zout.closeEntry();

        // Write meta data of this element
        if (_element.hasMeta()) {
            final Data meta = _element.getMeta();
            if (meta != null) {
                entry = new ZipEntry(_entryBaseDir + '/' + META_FILE_NAME);
                zout.putNextEntry(entry);
                zout.write(getEncodingProlog("UTF-8").getBytes("UTF-8"));
                zout.write(meta.toXml().getBytes("UTF-8"));
                zout.closeEntry();
            }
        }

        // Write meta data of children
        if (_exportChildren) {
            // Child meta files go in per-child subdirectories built by getDataDirPrefix, matching
            // the paths importElement reads them back from.
            for (final IDProvider element : _element.getChildren(IDProvider.class, true)) {
                if (element.hasMeta()) {
                    final Data meta = element.getMeta();
                    if (meta != null) {
                        entry = new ZipEntry(getDataDirPrefix(element) + '/' + META_FILE_NAME);
                        zout.putNextEntry(entry);
                        zout.write(getEncodingProlog("UTF-8").getBytes("UTF-8"));
                        zout.write(meta.toXml().getBytes("UTF-8"));
                        zout.closeEntry();
                    }
                }
            }
        }

        // Write data of this element
        if (_element instanceof ZipExportHook) {
            ((ZipExportHook) _element).exportData(this, zout);
        }

        // Write data of children
        if (_exportChildren) {
            // Hooks may add info entries while exporting data, so info.txt has to be written last
            // to include them.
            for (final StoreElement element : _element.getChildren(StoreElement.class, true)) {
                if (element instanceof ZipExportHook) {
                    ((ZipExportHook) element).exportData(this, zout);
                }
            }
        }

        // Write the info (StoreElementID, RequiredIDReferences ...)
        entry = new ZipEntry(_entryBaseDir + '/' + "info.txt");
        zout.putNextEntry(entry);
        // The writer is not closed here because closing it would close the shared zip stream that
        // later entries still need.
        _info.write(new OutputStreamWriter(zout, "UTF-8"));

        _exportFile.afterExport(_element);
    }

    private static String getEncodingProlog(final String mimeEncoding) {
        if ("US-ASCII".equals(mimeEncoding)) {
            return "<?xml version=\"1.0\"\"?>\n";
        } else {
            return "<?xml version=\"1.0\" encoding=\"" + mimeEncoding + "\"?>\n";
        }
    }

    /**
     * Get the base path for this {@link ZipExportFileEntry} within the {@link ZipFile}.
     *
     * @return the base path (as <String>).
     */
    public String getEntryBaseDir() {
        return _entryBaseDir;
    }

    /**
     * Get a info-value stored with the given key for this {@link ZipExportFileEntry}.
     *
     * @param key one of the INFO_* constants
     * @return the info-value for the requested key
     */
    public String getInfoEntry(final String key) {
        final Object o = _info.get(key);
        return o != null ? o.toString() : null;
    }

    /**
     * Get the nfo-map for this {@link ZipExportFileEntry}.
     *
     * @return the nfo-map.
     */
    public ZipInfoMap getInfoMap() {
        return _info;
    }

    public void putInfoEntry(final String key, final String value) {
        _info.put(key, value);
    }

    /**
     * Get the {@link ZipExportFile} for this {@link ZipExportFileEntry}.
     *
     * @return the exportfile
     */
    public ZipExportFile getZipExportFile() {
        return _exportFile;
    }

    /**
     * Resets the imported data for this entry.<br/> If this {@link ZipExportFileEntry} is used for exporting, the store element is set to null, withe __side-effect__
     * that actually nothing can be exported from this entry.
     */
    public void reset() {
        // The element cache is cleared too, so a later import parses into a fresh cache instead of
        // finding elements from the previous run.
        _element = null;
        _externalAttributes = null;
        _elementCache.clear();
    }

    /**
     * Gets the data directory prefix for the store element.
     *
     * @param storeElement the store element with the prefix
     * @return the prefix of the directory with all of the element data
     */
    public String getDataDirPrefix(final StoreElement storeElement) {
        // The entry's own element uses the base directory itself; every other element uses a
        // subdirectory, e.g. base "4711" and child ID 12 gives "4711/12".
        if (storeElement.equals(_element)) {
            return getEntryBaseDir();
        }

        final String id;
        if (storeElement instanceof DefaultStoreElement) {
            id = Long.toString(((IDProvider) storeElement).getId());
        } else {
            // Elements that are not DefaultStoreElement have no usable ID here, so the hash code
            // names their directory; that name is only stable while hashCode is.
            id = Integer.toString(storeElement.hashCode());
        }

        return getEntryBaseDir() + '/' + id;
    }

    private void updateInfo() throws IOException {
        if (_element != null) {
            if (_element.getStore() instanceof DummyStoreRoot) {
                final Map<String, String> infos = ((DummyStoreRoot) _element.getStore()).getEntry().getInfoMap();
                // When the element was parsed into this entry's own dummy root, the map returned
                // is this entry's own info, and putAll of a map into itself is skipped; for an
                // element parsed under another entry's dummy root, that entry's info is copied so
                // the export keeps the values read from the archive instead of recomputing them
                // from a store that is not the real one.
                if (_info != infos) {
                    _info.putAll(infos);
                }
            } else {
                // Export-file wide values go in first so that update can then add or replace the
                // per-element values computed from the element and the children flag.
                _info.putAll(_exportFile.getInfo());
                _info.update(_element, _exportChildren);
            }
        } else {
            // With no element yet, the info is rebuilt from the archive alone; clearing first
            // keeps keys from an earlier read from surviving when info.txt no longer holds them.
            _info.clear();
            final ZipFile zipFile = _exportFile.getZipFile();
            if (zipFile == null) {
                throw new IllegalStateException("No ZipFile!");
            }

            final ZipEntry entry = zipFile.getEntry(_entryBaseDir + '/' + "info.txt");
            if (entry == null) {
                // Reported as FileNotFoundException so the import constructor fails for a
                // directory that is not an entry, as its documented contract states.
                throw new FileNotFoundException("File " + _entryBaseDir + '/' + "info.txt" + " not found!");
            }

            final Reader reader = new InputStreamReader(zipFile.getInputStream(entry), "UTF-8");
            try {
                _info.read(reader);
            } finally {
                IoUtil.safeClose(reader);
            }
        }
    }

    @Override
    public int compareTo(final ZipExportFileEntry entry) {
        // Entries whose root class lies in the template store package sort first, so templates
        // exist before elements that refer to them are imported; all other pairs compare as equal,
        // and sorting keeps their relative order only if the sort is stable.
        final boolean ts1 = isTemplateStore(this.getInfoEntry(INFO_ROOT_ELEMENT_CLASS));
        final boolean ts2 = isTemplateStore(entry.getInfoEntry(INFO_ROOT_ELEMENT_CLASS));
        if (ts1 && !ts2) {
            return -1;
        } else if (!ts1 && ts2) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof ZipExportFileEntry) {
            final ZipExportFileEntry entry = (ZipExportFileEntry) obj;
            // Identity is the base directory alone, matching hashCode, so two entries for the same
            // archive path are equal whatever their element state.
            return entry.getEntryBaseDir().equals(getEntryBaseDir());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return getEntryBaseDir().hashCode();
    }

    static String getName(final StoreElement element) {
        // The UID is preferred when the element has one, otherwise the plain name is used.
        return element instanceof IDProvider && ((IDProvider) element).hasUid() ? ((IDProvider) element).getUid() : element.getName();
    }

    /**
     * Check if a {@link DefaultStoreElement} was imported from a zip-file.
     *
     * @param e the element to check
     * @return true if the element was imported from a zip, false otherwise
     */
    public static boolean isFromZipImport(final StoreElement e) {
        return e != null && (e.getStore() instanceof DummyStoreRoot);
    }

    /**
     * Set the meta data xml on a store element.
     *
     * @param element the element to apply the meta data to
     * @param metaXml the xml to apply
     */
    private static void setMetaDataXml(final StoreElement element, final String metaXml) {
        // Section references are skipped even when a meta file exists for them.
        if (element instanceof DefaultStoreElement && !(element instanceof SectionReference)) {
            ((DefaultStoreElement) element).setMetaDataXml(metaXml);
        }
    }

    private static boolean isTemplateStore(final String className) {
        return className != null && className.startsWith("de.galbevo.firstspirit.store.access.templatestore.");
    }

    public static class DummyStoreRoot extends DefaultStoreRoot implements TemplateStoreRoot {
        private final Store.Type _type;
        private final ZipExportFileEntry _entry;
        private final Store _localStore;

        private DummyStoreRoot(final ZipExportFileEntry entry,
                               final UserService userService,
                               final StoreElementCache elementCache,
                               final Map<String, String> attributes,
                               final Store.Type type,
                               final boolean release) {
            // The dummy root delegates UID questions to the project's local store of the same type
            // and release state, so code asking the root for its UID gets the real store's values.
            super(userService, elementCache, attributes, release);
            _type = type;
            _entry = entry;
            _localStore = userService.getStore(type, release);
        }

        @Override
        public Store.Type getType() {
            return _type;
        }

        public ZipExportFileEntry getEntry() {
            return _entry;
        }

        @Override
        public MasterTemplate getTemplateById(final long templateId) {
            return (MasterTemplate) getStoreElement("templateid", String.valueOf(templateId));
        }

        @Override
        public PageTemplates getPageTemplates() {
            // These lookups search only the imported tree below this dummy root, not the project's
            // template store.
            return getFirstChildNotNull(PageTemplates.class);
        }

        @Override
        public SectionTemplates getSectionTemplates() {
            return getFirstChildNotNull(SectionTemplates.class);
        }

        @Override
        public FormatTemplates getFormatTemplates() {
            return getFirstChildNotNull(FormatTemplates.class);
        }

        @Override
        public Scripts getScripts() {
            return getFirstChildNotNull(Scripts.class);
        }

        @Override
        public LinkTemplates getLinkTemplates() {
            return getFirstChildNotNull(LinkTemplates.class);
        }

        @Override
        public Workflows getWorkflows() {
            return getFirstChildNotNull(Workflows.class);
        }

        @Override
        public Workflow getWorkflowById(final long workflowId) {
            return (Workflow) getStoreElement("workflowid", String.valueOf(workflowId));
        }

        @Override
        public Workflow getWorkflowByName(final String uid) {
            try {
                final Workflow workflow = (Workflow) getStore().getStoreElement(uid, Workflow.UID_TYPE);
                // A workflow found by UID in the real store is returned only when it also belongs
                // to this root's tree; anything else, including an element of another type, yields
                // null.
                return workflow != null && isTreeChild(workflow) ? workflow : null;
            } catch (ClassCastException e) {
                return null;
            }
        }

        @Override
        public Schemes getSchemes() {
            return getFirstChild(Schemes.class);
        }

        @Override
        public UidType getUidType() {
            return _localStore.getUidType();
        }

        @Override
        public boolean hasUid() {
            return _localStore.hasUid();
        }

        @Override
        public String getUid() {
            return _localStore.getUid();
        }

        /**
         * Removal requests are ignored so elements parsed into the dummy root stay reachable
         * through its cache for the whole import.
         */
        @Override
        public void removeStoreElementFromCache(final StoreElement storeElement) {
            // do not remove it from cache
        }

        @Override
        public void removeStoreElementsFromCache(final List<Long> storeElements) {
            // do not remove it from cache
        }

        @Override
        public void removeSubTreeFromCache(final Long id) {
            // do not remove it from cache
        }

    }
}
