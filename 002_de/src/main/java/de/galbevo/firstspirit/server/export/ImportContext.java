package de.galbevo.firstspirit.server.export;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Dict;
import de.galbevo.firstspirit.common.ClassMapper;
import de.galbevo.firstspirit.manager.IdManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.projectmanagement.LanguageDTO;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.storage.RevisionImpl;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Diese Klasse verwaltet Datenstrukturen, die 
 * für die Dauer eines Imports gültig bleiben sollen.
 */
public class ImportContext implements Dict<Long, Long> {

    /**
     * Used only as the class argument to Logging, not as a logger instance.
     */
    private static final Class<ImportContext> LOGGER = ImportContext.class;

    /**
     * Information der Forms.
     *
     * @deprecated
     */
    @Deprecated
    public static final String DEPRECATED_SCHEMAS = "deprecatedSchemas";

    /**
     * Mapping der alten XML-Attribut-Namen auf neue Attribut-Namen.
     *
     * @deprecated
     */
    @Deprecated
    public static final String MAPPED_ATTRIBUTE_NAMES = "mappedAttributeNames";

    /**
     * Attribute key under which schema data for the import is stored; the value is read via
     * getAttribute.
     */
    public static final String IMPORT_SCHEMAS = "importSchemas";

    /**
     * Informationen über die TableRowCount der Schemas
     */
    public static final String TABLE_ROWCOUNT = "schema2tableRowCount";

    /**
     * Informationen über DB-Namen der Schemas
     */
    public static final String SCHEMA_DB_NAMES = "schemaDBNames";

    /**
     * Mapping zwischen den Schema-IDs der Instanzen
     */
    public static final String SCHEMA_ID_MAPPING = "schemaIdMapping";

    /**
     * Mapping zwischen den Namen der Tabellen der Instanzen
     */
    public static final String SCHEMA_TABLE_MAPPING = "schemaTableMapping";

    /**
     * Mapping zwischen den Namen der Columns der Instanzen.
     */
    public static final String SCHEMA_COLUMN_MAPPING = "schemaColumnMapping";

    /**
     * Layer der Schemas.
     */
    public static final String SCHEMA_LAYERS = "schemaLayers";

    /**
     * Beim Import von Schema-Instanzen gesammelte Daten.
     */
    public static final String SAVED_SCHEMA_DATA = "savedSchemaData";

    /**
     * Reference to the old project.
     */
    public static final String ATTRIBUTE_OLD_PROJECT = "oldProject";

    /**
     * Presentation channel specific data collected during import.
     */
    public static final String PRESENTATION_CHANNEL_MAP = "PresentationChannelMap";

    /**
     * Der Importer, der mit dem ImportContext arbeitet.
     */
    private final Importer _importer;

    /**
     * Null when the importer has no manager host; then the ID map is null and every manager and ID
     * lookup on this context throws NullPointerException.
     */
    private final ManagerHost _host;

    /**
     * Per-import scratch storage shared between import steps; not synchronized, so a context is
     * meant for one import thread.
     */
    private final HashMap<String, Object> _attributes;

    /**
     * Container für die ID-Mappings.
     */
    private final IdMap _globalIdMap;

    /**
     * Taken from the ClassMapper singleton, so every import context shares the same mapper.
     */
    private final ClassMapper _classMapper;

    /**
     * Both revisions are created together and lazily, on the first call to getCurrentRevision or
     * getReleaseRevision.
     */
    private RevisionImpl _currentRevision;
    private RevisionImpl _releaseRevision;

    /**
     * Cached after the first lookup; a project without a master language leaves it null and the
     * search reruns on every call.
     */
    private LanguageDTO _masterLanguageDTO;

    /**
     * Konstruktor.
     */
    public ImportContext(final Importer importer) {
        // The host and the ID map are captured once here; replacing the importer's host later has
        // no effect on this context.
        _importer = importer;
        _host     = importer.getManagerHost();

        if (_host != null) {
            final IdManager idManager = _host.getManager(IdManager.class);
            // The importer's createNewIds flag decides how the map treats unknown old IDs for the
            // whole import.
            _globalIdMap = new IdMap(idManager, importer.getCreateNewIds());
        } else {
            _globalIdMap = null;
        }

        _attributes = new HashMap<String, Object>();
        _classMapper = ClassMapper.getInstance();
    }

    /**
     * Gibt den Importer zurück.
     *
     * @return der Importer
     */
    public Importer getImporter() {
        return _importer;
    }

    /**
     * Returns the project directory.
     */
    public File getProjectDir() {
        // Looked up by name rather than by class; needs a non-null host and a project with an ID.
        final ProjectManager projectManager = (ProjectManager)_host.getManager("ProjectManager");
        return projectManager.getProjectDir(getProject().getID());
    }

    /**
     * Liefert den Manager mit dem angegebenen Namen.
     *
     * @return der Manager
     */
    public Object getManager(final String name) {
        return _host.getManager(name);
    }

    public <T> T getManager(Class<T> managerClass) {
        return _host.getManager(managerClass);
    }

    /**
     * Returns the project DTO of the import.
     *
     * @return the project
     */
    public ProjectDTO getProject() {
        return _importer.getProject();
    }

    /**
     * Liefert die Master-Sprache des aktuellen Projektes.
     *
     * @return LanguageDTO
     */
    public LanguageDTO getProjectMasterLanguage() {
        // Lazy and unsynchronized; two threads may both search, but they store the same master
        // language.
        if (_masterLanguageDTO == null) {
            for (LanguageDTO lang : getProject().getLanguages()) {
                if (lang.isMasterLanguage()) {
                    _masterLanguageDTO = lang;
                    break;
                }
            }
        }
        return _masterLanguageDTO;
    }

    /**
     * Leitet die Nachricht an den Importer durch.
     *
     * @param message Gibt an, was momentan passiert.
     */
    public void setStatus(final String message) {
        _importer.setStatus(message, true);
    }

    /**
     * Reicht Statusmeldungen an den Importer weiter.
     * @param message The status message.
     * @param updateEvent If true, the status is also written to the log.
     */
    public void setStatus(final String message, boolean updateEvent) {
        _importer.setStatus(message, updateEvent);
    }


    /**
     * Leitet die Nachricht an den Importer durch.
     *
     * @param message Gibt an, was momentan passiert.
     */
    public void log(final String message) {
        _importer.log(message);
    }

    /**
     * Leitet die Nachricht an den Importer durch.
     *
     * @param message Gibt an, was momentan passiert.
     */
    public void log(final String message, final boolean error) {
        _importer.log(message, error);
    }

    /**
     * Adds the exception to the log.
     */
    public void log(final String message, final Throwable exception, final boolean error) {
        _importer.log(message, exception, error);
    }

    /**
     * Gibt die aktuelle Revision zurück bzw. legt diese an.
     */
    public RevisionImpl getCurrentRevision() {
        // Creates the release and current revisions together, so the release revision always has
        // the smaller revision number.
        if (_currentRevision == null) {
            createRevisions();
        }
        return _currentRevision;
    }

    /**
     * Overrides the current revision without touching the release revision; after this
     * createRevisions would throw, because the current revision is set.
     */
    public void setCurrentRevisionToLatest() {
        try {
            // I/O failures are rethrown unchecked so callers need not declare IOException.
            final RepositoryManager repositoryManager = getManager(RepositoryManager.class);
            _currentRevision = repositoryManager.getLatestRevision(getProject().getID());
        } catch (IOException ioe) {
            throw new IllegalStateException("Error reading latest revison - " + ioe, ioe);
        }
    }

    /**
     * Gibt die Revision des Release-Stands zurück bzw. legt diese an.
     */
    public RevisionImpl getReleaseRevision() {

        // If setCurrentRevisionToLatest ran first, the current revision is set while the release
        // revision is still null, and createRevisions throws here.
        if (_releaseRevision == null) {
            createRevisions();
        }

        return _releaseRevision;
    }

    /**
     * Refreshes whichever revisions exist; failures are only logged so one failing revision does
     * not stop the other.
     */
    public void touchRevisions() {

        if (_currentRevision != null) {
            try {
                getManager(RepositoryManager.class).touchRevision(getProject().getID(), _currentRevision.getId());
            } catch (IOException e) {
                Logging.logError("error touching current revision - " + e, e, LOGGER);
            }
        }

        if (_releaseRevision != null) {
            try {
                getManager(RepositoryManager.class).touchRevision(getProject().getID(), _releaseRevision.getId());
            } catch (IOException e) {
                Logging.logError("error touching release revision - " + e, e, LOGGER);
            }
        }
    }

    /**
     * Legt beide Revisionen an, solange die aktuelle Revision noch nicht gesetzt ist.
     */
    private void createRevisions() {

        // Guards against creating a second pair of revisions, which would orphan the first pair in
        // the repository.
        if (_currentRevision != null) {
            throw new IllegalStateException("Current revision already set: " + _currentRevision.getId());
        }

        try {
            final RepositoryManager repositoryManager = getManager(RepositoryManager.class);
            // Order matters: the release revision is created before the current one so the current
            // revision is the newer one.
            _releaseRevision = repositoryManager.createRevision(getProject().getID(), "", "Project import, release");
            _currentRevision = repositoryManager.createRevision(getProject().getID(), "", "Project import, current");
        } catch (IOException ioe) {
            throw new IllegalStateException("Error creating revisons - " + ioe, ioe);
        }
    }

    /**
     * Returns the class loader the importer uses for creating objects by class
     * name.
     *
     * @return the class loader reference
     */
    public ClassLoader getClassLoader() {
        // Without a host, classes are loaded through the loader that loaded ImportContext itself.
        return _host != null ? _host.getClassLoader() : getClass().getClassLoader();
    }

    /**
     * Returns the class mapper of the import.
     *
     * @return the class mapper reference
     */
    public ClassMapper getClassMapper() {
        return _classMapper;
    }

    /**
     * Returns all attribute names.
     *
     * @return the attribute names
     */
    public Set<String> getAttributeNames() {
        // Live key set view: removing from it removes attributes, and iterating while attributes
        // are added fails.
        return _attributes.keySet();
    }

    /**
     * Liest ein Attribut, das im Kontext des Imports gespeichert wurde.
     *
     * @param name Name des Attributs.
     * @return Das angeforderte Objekt.
     */
    @SuppressWarnings("unchecked")
    public <T> T getAttribute(final String name) {
        return (T) _attributes.get(name);
    }

    /**
     * Speichert das Objekt unter dem Namen name.
     *
     * @param name Unter welchem Namen soll das Attribut gespeichert werden (muss eindeutig sein).
     * @param value  Das zu speichernde Objekt.
     */
    public void setAttribute(final String name, final Object value) {
        // Overwrites any earlier value under the same name; a null value is stored and reads back
        // like a missing attribute.
        _attributes.put(name, value);
    }

    /**
     * Entfernt das Attribut mit name.
     *
     * @param name Name des zu entfernenden Attributs.
     */
    public void removeAttribute(final String name) {
        _attributes.remove(name);
    }

    /**
     * Entfernt alle internen Attribute.
     */
    public void clearAttributes() {
        _attributes.clear();
    }

    /**
     * Null when the context was built without a manager host.
     */
    public IdMap getIdMap() {
        return _globalIdMap;
    }

    public void addOldId(final long oldId) {
        _globalIdMap.addOldId(oldId);
    }
    
    public void addId(final long oldId, final long newId) throws IdMappingException {
        _globalIdMap.addId(oldId, newId);
    }

    public long getNewId(final long oldId) {
        // Never asks for a new ID here; what IdMap returns for an unmapped ID depends on IdMap.
        return _globalIdMap.getNewId(oldId, false);
    }

    public long getNewId(final long oldId, final boolean createNewId) {
        return _globalIdMap.getNewId(oldId, createNewId);
    }

    public long getOldId(final long newId) {
        return _globalIdMap.getOldId(newId);
    }
    
    /**
     * @return die größte alte ID.
     */
    public long getMaxOldId() {
        return _globalIdMap.getMaxOldId();
    }

    public Map<Long, Object> getMappedIds() {
        return _globalIdMap.getIdMap();
    }

    /**
     * Every key counts as set.
     */
    @Override
    public boolean isSet(Long key) {
        // Claims every key is present, so Dict callers always go to get, which delegates to the ID
        // map.
        return true;
    }

    /**
     * Returns the mapped value to the specified key.
     */
    @Override
    public Long get(Long key) {
        // Unboxes the key, so a null key throws NullPointerException.
        return getNewId(key);
    }

}
