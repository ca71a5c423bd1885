package de.galbevo.firstspirit.store.access.feature;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.store.access.io.ZipExportFileEntry;
import de.galbevo.firstspirit.store.access.templatestore.OrSchemaProvider;
import de.galbevo.or.impl.xml.SchemaSerializer;
import de.galbevo.or.impl.xml.SerializerContext;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.Schema;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * An entry in a feature archive.
 */
public class FeatureEntry
    extends ExportEntry
    implements Comparable<FeatureEntry> {

    private static final Class<?> LOGGER = FeatureEntry.class;

    /**
     * The feature this entry belongs to.
     */
    private final Feature _feature;

    /**
     * {@code true} if this is an entity entry.
     */
    private final boolean _isEntityEntry;

    /**
     * The folder path to this entry.
     * The folders are ordered from top-level to the root.
     */
    private final LinkedList<FeatureEntry> _folderPath;

    /**
     * The errors that occurred on entry initialization.
     */
    private final List<FeatureError> _errors;

    /**
     * The persistent local element representing the entry.
     */
    private IDProvider _localElement;

    private final ZipExportFileEntry _zipEntry;

    /**
     * The constructor only reads the archive, and local elements are resolved later by init(). For
     * entity entries, each of the three map files is optional and is parsed only when present in
     * the entry's base directory. IOExceptions are rethrown unchecked as IOError.
     */
    public FeatureEntry(Feature feature, ZipExportFileEntry zipEntry, boolean isEntityEntry) {
        init(feature, zipEntry.getInfoMap());
        _feature = feature;
        _zipEntry = zipEntry;
        _isEntityEntry = isEntityEntry;

        _folderPath = new LinkedList<>();
        _errors = new ArrayList<>();

        if (_isEntityEntry) {
            try {
                ZipFile zf = _zipEntry.getZipExportFile().getZipFile();
                ZipEntry ze = zf.getEntry(zipEntry.getEntryBaseDir() + '/' + "entities.map");
                if (ze != null) {
                    parseEntitiesMap(zf.getInputStream(ze));
                }
                ze = zf.getEntry(zipEntry.getEntryBaseDir() + '/' + "ref_entities.map");
                if (ze != null) {
                    parseReferencedEntitiesMap(zf.getInputStream(ze));
                }
                ze = zf.getEntry(zipEntry.getEntryBaseDir() + '/' + "ref_aggregating_entities.map");
                if (ze != null) {
                    parseAggregatingReferencedEntitiesMap(zf.getInputStream(ze));
                }
            } catch (IOException e) {
                throw new IOError("Error reading zip entry - " + e, e);
            }
        }
    }

    /**
     * Initializes the local element representing this entry and the
     * folder path.
     */
    void init() {
        // Resolves the local element, builds the folder path and collects errors. It must run
        // after all entries of the feature exist, because parent ids are looked up through
        // _feature.getEntry.
        final TargetValidator validator = _feature.getValidator();

        final Store store = _feature.getStore(getStoreType());

        Class<? extends IDProvider> elementClass = (Class<? extends IDProvider>) getEntryReference().getElementClass();
        final Class<? extends IDProvider> entryRootClass = (Class<? extends IDProvider>) getRootReference().getElementClass();

        final StoreElement entryRoot;
        // Classes are compared by name, so the store itself serves as root when its class is the
        // root reference's class. Otherwise the first matching child, found recursively, is used.
        // If none exists, an IllegalArgumentException is thrown.
        if (store.getClass().getName().equals(entryRootClass.getName())) {
            entryRoot = store;
        } else {
            // search
            final IDProvider root = store.getChildren(entryRootClass, true).getFirst();
            if (root == null) {
                throw new IllegalArgumentException("Root StoreElement not found! (" + entryRootClass.getName() + ')');
            }
            entryRoot = root;
        }

        String nodeIdentifier = getNodeIdentifier();
        // Without a node identifier, no local element is looked up or registered, and
        // _localElement stays null.
        if (nodeIdentifier != null) {
            _localElement = FeatureUtil.getElementByNodeIdentifier(entryRoot, elementClass, nodeIdentifier);
            _feature.addLocalElement(getEntryReference(), _localElement);
        }

        final List<Long> idPath = getIdPath();
        // The last id of the path is this entry itself. Paths of two or fewer ids are skipped
        // entirely, so no folder path and no broken-reference errors come from them.
        if (idPath.size() > 2) {
            final long rootId = getRootReference().getId();
            FeatureEntry entry;
            // The path is walked from the nearest parent upward and stops at the root id. Each
            // entry found is added with addFirst, so _folderPath ends up ordered top-down. For
            // example, the path [root, 5, 7, self] yields [entry5, entry7].
            for (int i = idPath.size() - 2; i >= 0; i--) {
                final long id = idPath.get(i);
                if (id == rootId) {
                    break;
                }
                entry = _feature.getEntry(id);
                if (entry == null) {
                    // A missing parent is reported only for non-entity entries. For entity
                    // entries, an unknown id is silently skipped.
                    if (!isEntityEntry()) {
                        // entity entries reference non-feature entries
                        _errors.add(new FeatureError(
                            FeatureError.Code.BROKEN_ENTRY_REFERENCE, String.valueOf(id)));
                    }
                } else {
                    _folderPath.addFirst(entry);
                }
            }
        }
        for (FeatureEntry entry : _folderPath) {
            final ElementReference ref = entry.getEntryReference();
            // Only parent classes that FeatureUtil treats as required path entries give
            // BROKEN_PARENT_REFERENCE.
            if (FeatureUtil.isRequiredPathEntry(ref.getElementClass())
                && _feature.isReferenceBroken(ref)) {
                _errors.add(new FeatureError(
                    FeatureError.Code.BROKEN_PARENT_REFERENCE, ref));
            }
        }

        _errors.addAll(validator.validateReferences(this));

        if (_isEntityEntry) {
            // test if included schema needed
            if (!_feature.isIncludedEntry(getEntryReference()) && _localElement == null) {
                _errors.add(new FeatureError(FeatureError.Code.BROKEN_ENTITY_SCHEMA_REFERENCE, getEntryReference()));
            }
            // do entity types exist and are compatible?
            if (!_feature.isIncludedEntry(getEntryReference()) && _localElement != null) {
                // A TreeSet removes duplicate type names and checks them in sorted order, so
                // errors come out in a stable sequence.
                final Set<String> entityTypes = new TreeSet<>();
                for (EntityReference reference : getEntities()) {
                    entityTypes.add(reference.getEntityType());
                }
                checkSchema(entityTypes,
                    (OrSchemaProvider) _localElement, this);
            }
        }

        // check the schema for (non-included) user queries
        if (!getRequiredEntityTypes().isEmpty() && !_feature.isIncludedEntry(getParentReference())) {
            final FeatureEntry schemaEntry = _feature.getEntry(getParentReference().getId());
            if (schemaEntry == null) {
                _errors.add(new FeatureError(
                    FeatureError.Code.BROKEN_ENTRY_REFERENCE, getParentReference(), String.valueOf(getParentReference().getId())));
            } else {
                final OrSchemaProvider schemaProvider = (OrSchemaProvider) _feature.getLocalElement(getParentReference());
                if (schemaProvider == null) {
                    _errors.add(new FeatureError(FeatureError.Code.BROKEN_SCHEMA_REFERENCE, getParentReference()));
                } else {
                    checkSchema(getRequiredEntityTypes(), schemaProvider, schemaEntry);
                }
            }
        }
    }


    /**
     * Compatibility findings are added to this entry's _errors and reported under this entry's
     * reference, even when the exported schema is read from another entry (featureEntry). A
     * missing schema.xml, or a type absent from the exported schema, throws IllegalStateException
     * instead of recording an error. A null entityTypes collection checks nothing.
     */
    private void checkSchema(final Collection<String> entityTypes, final OrSchemaProvider schemaProvider, final FeatureEntry featureEntry) {
        if (entityTypes == null) {
            return;
        }
        try {
            final Schema localSchema = schemaProvider.getOrSchema();
            final Schema zipSchema = loadSchemaFromZipEntry(featureEntry);
            if (zipSchema == null) {
                throw new IllegalStateException("Schema not found in zip file");
            }
            for (String name : entityTypes) {
                final EntityType localType = localSchema.getEntityType(name);
                if (localType != null) {
                    // check entity type compatibility
                    final EntityType zipType = zipSchema.getEntityType(name);
                    if (zipType != null) {
                        if (!isCompatible(_errors, localType, zipType)) {
                            _errors.add(new FeatureError(
                                FeatureError.Code.INCOMPATIBLE_ENTITY_TYPE, getEntryReference(), name));
                        }
                    } else {
                        throw new IllegalStateException("Entity type '" + name + "' not included in exported schema");
                    }
                } else {
                    _errors.add(new FeatureError(
                        FeatureError.Code.MISSING_ENTITY_TYPE, getEntryReference(), name));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Error reading schema - " + e, e);
        }
    }

    /**
     * Opens a file stored with this entry in the feature archive.
     *
     * @param name the name of the file in the entry's folder
     * @return the content, or {@code null} if the entry holds no such file
     * @throws IOException if the archive cannot be read
     */
    public InputStream getInputStream(final String name) throws IOException {
        final ZipFile zipFile = _zipEntry.getZipExportFile().getZipFile();
        final ZipEntry zipEntry = zipFile.getEntry(_zipEntry.getEntryBaseDir() + '/' + name);
        return zipEntry != null ? zipFile.getInputStream(zipEntry) : null;
    }

    /**
     * Returns the underlying zip entry.
     *
     * @return Zip entry
     */
    public ZipExportFileEntry getZipEntry() {
        return _zipEntry;
    }

    /**
     * Returns the id of this entry.
     *
     * @return Id
     */
    public long getId() {
        return getEntryReference().getId();
    }

    /**
     * Returns the folder path to this entry.
     * The folders are ordered from top-level to the root.
     *
     * @return Folder path
     */
    public List<FeatureEntry> getFolderPath() {
        // The view is read-only but live, so it reflects later changes made by init().
        return Collections.unmodifiableList(_folderPath);
    }

    /**
     * Returns the local element referenced by this entry.
     *
     * @return Local element
     */
    public IDProvider getLocalElement() {
        return _localElement;
    }

    /**
     * Returns all errors that occurred on entry initialization.
     *
     * @return List of errors
     */
    public List<FeatureError> getErrors() {
        return Collections.unmodifiableList(_errors);
    }

    /**
     * Returns the total number of errors that occurred.
     *
     * @return Number of errors
     */
    public int getErrorsCount() {
        // Only ERROR-level entries are counted, so this can be lower than getErrors().size().
        int count = 0;
        for (FeatureError error : _errors) {
            if (FeatureError.Level.ERROR == error.getErrorLevel()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the total number of warnings that occurred.
     *
     * @return Number of warnings
     */
    public int getWarningCount() {
        int count = 0;
        for (FeatureError error : _errors) {
            if (FeatureError.Level.WARNING == error.getErrorLevel()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns {@code true} if this is an entity entry.
     *
     * @return {@code true} if this is an entity entry
     */
    public boolean isEntityEntry() {
        return _isEntityEntry;
    }

    public Feature getFeature() {
        return _feature;
    }

    @Override
    public boolean equals(Object obj) {
        // Identity rests only on the entry reference, matching hashCode. compareTo uses a
        // different key, so it can return 0 for entries that equal() treats as different.
        return obj instanceof FeatureEntry
            && getEntryReference().equals(((FeatureEntry) obj).getEntryReference());
    }

    @Override
    public int hashCode() {
        return getEntryReference().hashCode();
    }

    /**
     * Compares this entry with the given entry. The comparison uses first the
     * user-id (entry-UID) if both entries have one. If one or both IDs are
     * null the numerical IDs are used instead for the comparison.
     */
    public int compareTo(final FeatureEntry f2) {

        // Store type decides first. Within one store, UIDs are compared case-insensitively when
        // both exist; otherwise numeric ids are compared. This means "Abc" and "abc" compare as
        // equal.
        if (getStoreType() != f2.getStoreType()) {
            return getStoreType().compareTo(f2.getStoreType());
        }

        String uid1 = getEntryReference().getUid();
        String uid2 = f2.getEntryReference().getUid();

        if (uid1 != null && uid2 != null) {
            return uid1.compareToIgnoreCase(uid2);
        } else {
            long id1 = getId();
            long id2 = f2.getId();
            return (id1 < id2 ? -1 : (id1 == id2 ? 0 : 1));
        }
    }

    /**
     * Loads a schema from an entity entry
     *
     * @param featureEntry the feature entry
     * @return the schema
     * @throws IOException
     */
    private static Schema loadSchemaFromZipEntry(final FeatureEntry featureEntry) throws IOException {
        final String baseDir = featureEntry.getZipEntry().getEntryBaseDir();
        InputStream in = null;
        try {
            in = featureEntry.getZipEntry().getZipExportFile().getInputStream(baseDir + '/' + "schema.xml");
            if (in == null) {
                return null;
            }
            try {
                final Document doc = XmlUtilities.parse(in);
                final SchemaSerializer serializer = new SchemaSerializer();
                return serializer.read(doc, new SerializerContext());
            } catch (SAXException e) {
                throw new IOException(e);
            }
        } finally {
            IoUtil.safeClose(in);
        }
    }

    /**
     * Compares an exported entity type against the local entity type. Reports one error per missing attribute.
     *
     * @param errors the errror list to store the errors in
     * @param localType the local entity type
     * @param zipType the exported entity type
     * @return true if types are fully compatible, false otherwise
     */
    static boolean isCompatible(final List<FeatureError> errors, final EntityType localType, final EntityType zipType) {
        // Attributes of the exported type are checked first. An existing attribute that differs,
        // or a missing required one, only logs a warning and makes the result false. A missing
        // optional attribute keeps the result true but records ENTITY_TYPE_MISSING_ATTRIBUTE.
        boolean compatible = true;
        Attribute<?> attr;
        Set<String> names = new HashSet<>();
        for (Attribute<?> zipAttr : zipType.getAttributes()) {
            names.add(zipAttr.getName());
            attr = localType.getAttribute(zipAttr.getName());
            if (attr != null) {
                if (!equals(attr, zipAttr)) {
                    Logging.logWarning("Attribute '" + zipAttr.getName()
                            + "' is incompatible in local entity type '" + localType.getName() + '\'', LOGGER);
                    compatible = false;
                    continue;
                }
            } else {
                if (zipAttr.isRequired()) {
                    Logging.logWarning("Attribute '" + zipAttr.getName()
                            + "' is missing in local entity type '" + localType.getName() + '\'', LOGGER);
                    compatible = false;
                    continue;
                }
                errors.add(new FeatureError(FeatureError.Code.ENTITY_TYPE_MISSING_ATTRIBUTE, localType.getName(), zipAttr.getName()));
            }
        }
        // Local attributes whose names do not appear in the exported type are obsolete. A required
        // obsolete attribute makes the types incompatible, while an optional one only records
        // ENTITY_TYPE_OBSOLETE_ATTRIBUTE.
        for (Attribute<?> localAttr : localType.getAttributes()) {
            if (!names.contains(localAttr.getName())) {
                Logging.logWarning("Local entity type '" + localType.getName()
                        + "' contains obsolete attribute '" + localAttr.getName() + '\'', LOGGER);
                if (localAttr.isRequired()) {
                    compatible = false;
                } else {
                    errors.add(new FeatureError(FeatureError.Code.ENTITY_TYPE_OBSOLETE_ATTRIBUTE,
                            localType.getName(), localAttr.getName()));
                }
            }
        }
        return compatible;
    }

    /**
     * Checks if two attributes have the same type definitions. Returns true if so.
     *
     * @param localAttr first attribute
     * @param zipAttr second attribute
     * @return true if both attributes are compatible
     */
    private static boolean equals(final Attribute<?> localAttr, final Attribute<?> zipAttr) {
        // All of name, type and the key, read-only, required and visible flags must match exactly.
        return localAttr.getName().equals(zipAttr.getName())
                && localAttr.getType().equals(zipAttr.getType())
                && localAttr.isKey() == zipAttr.isKey()
                && localAttr.isReadOnly() == zipAttr.isReadOnly()
                && localAttr.isRequired() == zipAttr.isRequired()
                && localAttr.isVisible() == zipAttr.isVisible();
    }
}
