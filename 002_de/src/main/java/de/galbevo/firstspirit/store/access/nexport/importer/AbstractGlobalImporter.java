/*
 * Provides the shared base for global importers. Each lifecycle hook (contextInit, analyse,
 * importFiles, targetAdjust, afterImport) does nothing or returns an empty set, so a subclass
 * overrides only the steps it needs. The static helpers let subclasses read an XML-serialized
 * object through the FileHandleProvider. They also translate old IDs to new IDs through the
 * context's ImportIdMap. The constraint given at construction is what getConstraintType reports.
 */
package de.galbevo.firstspirit.store.access.nexport.importer;

import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.nexport.BaseImportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.FileHandleProvider;
import de.galbevo.firstspirit.store.access.nexport.GlobalImporter;
import de.galbevo.firstspirit.store.access.nexport.sync.NamedObjectReference;
import de.galbevo.firstspirit.store.access.nexport.xml.XmlSerializerUtil;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collections;
import java.util.Set;

/**
 * Abstract base implementation of {@link GlobalImporter}
 */
public abstract class AbstractGlobalImporter implements GlobalImporter {
    /**
     * Joins prefix and key into one GLOBALSTORE uid, e.g. prefix "a" and key "b" give "a~#~b";
     * addOldId and the keyed getNewId must build it the same way for lookups to match.
     */
    private static final String IDENTIFIER_SEPARATOR = "~#~";
    private final ExportUtil.GlobalExport _constraint;

    public AbstractGlobalImporter() {
        // Leaves the constraint null, so getConstraintType returns null for subclasses using this
        // constructor.
        this(null);
    }

    public AbstractGlobalImporter(final ExportUtil.GlobalExport constraint) {
        _constraint = constraint;
    }

    @Override
    public ExportUtil.GlobalExport getConstraintType() {
        return _constraint;
    }

    @Override
    public void contextInit(final BaseImportContext context, final FileHandleProvider fileHandleProvider)
            throws IOException {
    }

    @Override
    public Set<NamedObjectReference> analyse(final BaseImportContext context, final FileHandleProvider fileHandleProvider)
            throws IOException {
        // Returns an empty set by default, meaning the importer reports no references during
        // analysis.
        return Collections.emptySet();
    }

    @Override
    public void importFiles(final BaseImportContext context, final FileHandleProvider fileHandleProvider)
            throws IOException {
    }

    @Override
    public void targetAdjust(final BaseImportContext context, final FileHandleProvider fileHandleProvider)
            throws IOException {
    }

    @Override
    public void afterImport(final BaseImportContext context) throws IOException {
    }

    /**
     * Returns null when the provider has no handle or the file does not exist; otherwise the file
     * is read as UTF-8 and deserialized with the connection's class loader, and callers cast the
     * result to the type they expect.
     */
    static Object load(final BaseImportContext context, final FileHandleProvider fileHandleProvider, final String fileName,
                       final String... path) throws IOException {
        final FileHandle fileHandle = fileHandleProvider.getFileHandle(fileName, false, path);
        if (fileHandle != null && fileHandle.exists()) {
            Reader reader = null;
            try {
                reader = new InputStreamReader(fileHandle.load(), "UTF-8");
                return XmlSerializerUtil.fromXml(reader, context.getConnection().getClassLoader());
            } finally {
                // Runs whether or not deserialization throws, so the stream opened by load() is
                // released on both paths.
                IoUtil.safeClose(reader);
            }
        }
        return null;
    }

    /**
     * Records the old id under the combined prefix/key uid so that getNewId can later find it by
     * name instead of by number.
     */
    static void addOldId(final BaseImportContext context, final String prefix, final String key, final long id) {
        context.getImportIdMap().addUid(IDProvider.UidType.GLOBALSTORE, prefix + IDENTIFIER_SEPARATOR + key, id);
    }

    /**
     * If a uid was recorded for prefix+key, that id becomes the new id and the mapping oldId to
     * that id is added; otherwise the id-only overload allocates or returns the mapping for oldId.
     */
    static long getNewId(final BaseImportContext context, final String prefix, final String key, final long oldId) {
        final ImportIdMap importIdMap = context.getImportIdMap();
        Long newId = importIdMap.getId(IDProvider.UidType.GLOBALSTORE, prefix + IDENTIFIER_SEPARATOR + key);
        if (newId == null) {
            newId = getNewId(context, Long.valueOf(oldId));
        } else {
            importIdMap.addId(oldId, newId);
        }
        return newId;
    }

    /**
     * Registers oldId in the map when it is not yet known, then asks the map for its new id; an
     * IOException is rethrown unchecked so callers need not declare it.
     */
    static long getNewId(final BaseImportContext context, final Long oldId) {
        try {
            final ImportIdMap importIdMap = context.getImportIdMap();
            if (!importIdMap.containsOldId(oldId)) {
                importIdMap.addOldId(oldId);
            }

            return importIdMap.getNewId(oldId);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Same pattern as getNewId, but against the map's separate project-id methods.
     */
    static long getNewProjectId(final BaseImportContext context, final Long oldId) {
        try {
            final ImportIdMap importIdMap = context.getImportIdMap();
            if (!importIdMap.containsOldProjectId(oldId)) {
                importIdMap.addOldProjectId(oldId);
            }

            return importIdMap.getNewProjectId(oldId);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void addId(final BaseImportContext context, final Long oldId, final Long newId) {
        context.getImportIdMap().addId(oldId, newId);
    }

    /**
     * The assert is checked only when assertions are enabled; without them a missing "NewProject"
     * attribute is returned as null.
     */
    static ProjectDTO getNewProject(final BaseImportContext context) {
        final ProjectDTO newProject = (ProjectDTO) context.getAttribute("NewProject");
        assert newProject != null;
        return newProject;
    }
}
