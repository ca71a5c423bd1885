package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.firstspirit.access.feature.ElementIdentifier;
import de.galbevo.firstspirit.access.feature.EntityIdentifier;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.ChannelSourceProvider;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.store.access.nexport.sync.ElementSyncState;
import de.galbevo.firstspirit.store.access.nexport.sync.GlobalModifiedState;
import de.galbevo.firstspirit.store.access.nexport.sync.GlobalPropertyElement;
import de.galbevo.or.schema.Entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Extended network export parameters. Export layers can be set to true or false. Global exports
 * can be selected by setting the global export types to export.
 */
public class ExportParameters implements Serializable {

    /**
     * Mode used for handling entities for schema exports.
     */
    public static enum SchemaExportMode {
        /**
         * Export all entities of the schema.
         */
        ALL_ENTITIES,
        /**
         * Don't export any entities.
         */
        NO_ENTITIES
    }

    /**
     * Mode used for the mapping of the gids of a schema's tables and columns to their database names.
     */
    public static enum SchemaGidMappingExportMode {
        /**
         * Export the mapping of syncable schemas.
         */
        EXPORT,
        /**
         * Don't export the mapping.
         */
        DO_NOT_EXPORT
    }

    /**
     * Mode used by a channel extension.
     */
    public static enum ChannelExtensionMode {
        /**
         * Use default channel supplement.
         */
        DEFAULT,
        /**
         * Use the channel supplement of the presentation channel.
         */
        PRESENTATION_CHANNEL,
        /**
         * Use the channel supplement of the template set.
         */
        TEMPLATE_SET,
        /**
         * Use the channel supplement of a user template set.
         */
        USER
    }

    /**
     * Mode used for handling obsolete files during an export operation.
     */
    public static enum DeleteMode {
        /**
         * Don't delete existing files.
         */
        NONE,
        /**
         * Delete only existing files.
         */
        OBSOLETE_FILES,
        /**
         * Delete existing files and directories.
         */
        OBSOLETE_FILES_AND_DIRECTORIES
    }

	/**
	 * Bumping this invalidates previously serialized instances; all fields, including the final
	 * collections, are part of the serialized form.
	 */
	private static final long serialVersionUID = 2L;

    private long _projectId;
    private boolean _release;
    /**
     * Kept free of duplicates by addElement, which checks contains before adding, so insertion
     * order is the export order of the selection.
     */
    private final List<ElementIdentifier> _elements = new ArrayList<ElementIdentifier>();
    private boolean _exportParents;
    private boolean _exportChildren;
    private boolean _exportLostAndFound;
    private boolean _checksum;
    private DeleteMode _deleteMode;

    private SchemaExportMode _globalSchemaExportMode;
    /**
     * A schema without an entry here falls back to _globalSchemaExportMode.
     */
    private final Map<ElementIdentifier, SchemaExportMode> _schemaExportModes = new HashMap<ElementIdentifier, SchemaExportMode>();
    /**
     * Per-schema entity lists are created on first addExportEntity and hold each entity identifier
     * at most once.
     */
    private final Map<ElementIdentifier, Collection<EntityIdentifier>> _exportEntities = new HashMap<ElementIdentifier, Collection<EntityIdentifier>>();

    private ChannelExtensionMode _globalChannelExtensionMode;
    /**
     * A channel source without an entry here falls back to _globalChannelExtensionMode.
     */
    private final Map<ElementIdentifier, ChannelExtensionMode> _channelExtensionModes = new HashMap<ElementIdentifier, ChannelExtensionMode>();
    /**
     * Keyed by template set UID, not by ElementIdentifier like the other per-element maps.
     */
    private final Map<String, String> _channelUserExtensions = new HashMap<String, String>();

    /**
     * Contains the global exports with their sync states (export or delete).
     */
    private final List<GlobalPropertyElement> _globalExports;

    /**
     * Creates a new default instance.
     */
    public ExportParameters() {
        // Defaults: parents are exported, children and lost-and-found are not, and both obsolete
        // files and directories are deleted.
        _exportParents = true;
        _exportChildren = false;
        _exportLostAndFound = false;
        _checksum = false;
        // With this default both getDeleteObsoleteFiles and getDeleteObsoleteDirectories return
        // true.
        _deleteMode = DeleteMode.OBSOLETE_FILES_AND_DIRECTORIES;
        _globalSchemaExportMode = SchemaExportMode.NO_ENTITIES;
        _globalChannelExtensionMode = ChannelExtensionMode.PRESENTATION_CHANNEL;
        // Starts empty, so by default no global export type is exported or deleted until one of
        // the setters fills the list.
        _globalExports = new ArrayList<GlobalPropertyElement>();
    }

    /**
     * Returns true, if the child elements are included in the export.
     *
     * @return true, if the children are included in the export.
     */
    public boolean getExportChildren() {
        return _exportChildren;
    }

    /**
     * Sets, if the child elements should be included in the export. When true,
     * all recursively selected elements will be exported. Default value is <code>false</code>.
     *
     * @param exportChildren true, if the child elements should be included in the export.
     */
    public void setExportChildren(final boolean exportChildren) {
        _exportChildren = exportChildren;
    }

    /**
     * Returns whether lost-and-found elements are included in the export.
     *
     * @return Flag whether lost-and-found elements are included in the export.
     */
    public boolean getExportLostAndFound() {
        return _exportLostAndFound;
    }

    /**
     * Sets whether lost-and-found elements are included in the export. Default value is <code>false</code>.
     *
     * @param exportLostAndFound true, if lost-and-found elements should be included in the export.
     */
    public void setExportLostAndFound(final boolean exportLostAndFound) {
        _exportLostAndFound = exportLostAndFound;
    }

    /**
     * Returns true, if the parent elements are included in the export.
     *
     * @return true, if parents are included
     */
    public boolean getExportParents() {
        return _exportParents;
    }

    /**
     * Sets, if parent elements are included in the export. When true, all the parents of the selected elements will
     * be exported. Default value is <code>true</code>.
     *
     * @param exportParents true, if parent element should be included in the export
     */
    public void setExportParents(final boolean exportParents) {
        _exportParents = exportParents;
    }

    /**
     * Returns <code>true</code> if obsolete files should be deleted else <code>false</code>.
     *
     * @return <code>true</code> if obsolete files should be deleted else <code>false</code>.
     */
    public boolean getDeleteObsoleteFiles() {
        // Both OBSOLETE_FILES and OBSOLETE_FILES_AND_DIRECTORIES count as deleting files. A null
        // mode also yields true here, because it is not NONE.
        return _deleteMode != DeleteMode.NONE;
    }

    /**
     * Returns <code>true</code> if obsolete files and directories should be deleted else <code>false</code>.
     *
     * @return <code>true</code> if obsolete files and directories should be deleted else <code>false</code>.
     */
    public boolean getDeleteObsoleteDirectories() {
        // Only the widest mode deletes directories; OBSOLETE_FILES deletes files but keeps
        // directories.
        return _deleteMode == DeleteMode.OBSOLETE_FILES_AND_DIRECTORIES;
    }

    /**
     * Sets the mode used for handling obsolete files and directories during an export operation.
     * 
     * @param deleteMode
     *            The mode used for handling obsolete files and directories during an export operation.
     * @see DeleteMode
     */
    public void setDeleteMode(final DeleteMode deleteMode) {
        _deleteMode = deleteMode;
    }

    /**
     * Marks either all global export types for export or clears the global exports.
     *
     * @deprecated use {@link #setGlobalExports(Set)} instead
     * @param exportGlobalFiles true or false
     */
    @Deprecated
    public void setExportGlobalFiles(final boolean exportGlobalFiles) {
        // With false the list is left empty, so nothing is marked for deletion either. This
        // differs from setGlobalExports(Set) with an empty set, which marks every type DELETE.
        _globalExports.clear();
        if (exportGlobalFiles) {
            for (final ExportUtil.GlobalExport globalFile : ExportUtil.GlobalExport.values()) {
                final GlobalModifiedState state = new GlobalModifiedState();
                // Flagged as locally modified so the type counts as changed and is exported.
                state.setLocalModified(true);
                final GlobalPropertyElement globalPropertyElement = new GlobalPropertyElement(globalFile, state);
                globalPropertyElement.setSyncState(ElementSyncState.EXPORT);
                _globalExports.add(globalPropertyElement);
            }
        }
    }

    /**
     * Replaces the contents with the caller's elements as given; no DELETE entries are added for
     * the types that are missing.
     */
    public void setGlobalExports(final List<GlobalPropertyElement> globalExports) {
        _globalExports.clear();
        // The caller's list is not kept; its elements are copied into the existing final list.
        _globalExports.addAll(globalExports);
    }

    /**
     * Sets the global exports: the given types are exported, all others are deleted.
     *
     * @param globalExports global properties to export
     */
    public void setGlobalExports(final Set<ExportUtil.GlobalExport> globalExports) {
        // Fill list with elements to be exported
        _globalExports.clear();

        // Types are added first as EXPORT entries, then every type not in the set follows as a
        // DELETE entry. Example: with three types and a set of one, the list holds 1 EXPORT entry
        // then 2 DELETE entries.
        for (final ExportUtil.GlobalExport constraint : globalExports) {
            final GlobalModifiedState state = new GlobalModifiedState();
            state.setLocalModified(true);
            final GlobalPropertyElement globalPropertyElement = new GlobalPropertyElement(constraint, state);
            globalPropertyElement.setSyncState(ElementSyncState.EXPORT);
            _globalExports.add(globalPropertyElement);
        }

        // add all elements that should be removed from target system
        for (final ExportUtil.GlobalExport constraint : ExportUtil.GlobalExport.values()) {
            if (!globalExports.contains(constraint)) {
                // Delete entries get a fresh state without the local-modified flag, unlike export
                // entries.
                final GlobalPropertyElement globalPropertyElement = new GlobalPropertyElement(constraint, new GlobalModifiedState());
                globalPropertyElement.setSyncState(ElementSyncState.DELETE);
                _globalExports.add(globalPropertyElement);
            }
        }
    }

    public List<GlobalPropertyElement> getGlobalExports() {
        // Returns the live internal list; changes by the caller affect these parameters.
        return _globalExports;
    }

    public boolean hasGlobalSyncConstraint(final ElementSyncState syncState) {
        for (final GlobalPropertyElement element : _globalExports) {
            // Calls equals on each element's sync state, so an element whose state is null throws
            // NullPointerException.
            if (element.getSyncState().equals(syncState)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the constraint types of all entries with the given sync state. The result is empty
     * when none match, and duplicates collapse because it is a set.
     */
    public Set<ExportUtil.GlobalExport> getGlobalSyncConstrains(final ElementSyncState syncState) {
        final Set<ExportUtil.GlobalExport> result = EnumSet.noneOf(ExportUtil.GlobalExport.class);
        for (final GlobalPropertyElement element : _globalExports) {
            if (element.getSyncState().equals(syncState)) {
                result.add(element.getConstraint());
            }
        }
        return result;
    }

    /**
     * Returns the project id.
     *
     * @return the project id.
     */
    public long getProjectId() {
        return _projectId;
    }

    /**
     * Sets the project id.
     *
     * @param projectId the project id to setProjectId.
     */
    public void setProjectId(final long projectId) {
        _projectId = projectId;
    }

    /**
     * Returns <code>true</code> if a release export operation should be performed, else <code>false</code>.
     * 
     * @return <code>true</code> if a release export operation should be performed, else <code>false</code>.
     */
    public boolean isRelease() {
        return _release;
    }

    /**
     * Sets whether or not a release export operation should be performed.
     * 
     * @param release
     *            Whether or not a release export operation should be performed.
     */
    public void setRelease(final boolean release) {
        _release = release;
    }

    /**
     * Adds an element to be exported.
     * @param element the element to add
     */
    public void addElement(final IDProvider element) {
        // Elements are compared by identifier, so adding the same element twice keeps a single
        // entry.
        final ElementIdentifier identifier = new ElementIdentifier(element);
        if (!_elements.contains(identifier)) {
            this._elements.add(identifier);
        }
    }

    /**
     * Package-private, returning the live list for the export code in this package.
     */
    List<ElementIdentifier> getElements() {
        return _elements;
    }
    
    /**
     * Sets the mode used for handling schemas during an export operation.
     * This mode will be used as a default, if no export mode for a specific
     * schema is set.
     * @param schemaExportMode the mode to use globally
     * @see SchemaExportMode
     */
    public void setGlobalSchemaExportMode(final SchemaExportMode schemaExportMode) {
        _globalSchemaExportMode = schemaExportMode;
    }

    /**
     * Returns the global mode used for handling schemas during an export operation.
     * 
     * @return the global mode used for handling schemas during an export operation.
     */
    public SchemaExportMode getGlobalSchemaExportMode() {
        return _globalSchemaExportMode;
    }

    /**
     * Returns the global mode used for channel extensions during an export operation.
     * 
     * @return the global mode used for channel extensions during an export operation.
     */
    public ChannelExtensionMode getGlobalChannelExtensionMode() {
        return _globalChannelExtensionMode;
    }

    /**
     * Sets the mode used for channel supplements during an export operation.
     * This mode will be used as a default, if no export mode for a channel
     * source is set.
     * 
     * @param channelExtensionMode the mode to use globally
     * @see ChannelExtensionMode
     */
    public void setGlobalChannelExtensionMode(final ChannelExtensionMode channelExtensionMode) {
        _globalChannelExtensionMode = channelExtensionMode;
    }

    /**
     * Sets the mode used for handling the specified schema during an export operation.
     * 
     * @param schema The schema whose mode is to set, not <code>null</code>.
     * @param schemaExportMode The export mode, or <code>null</code> to remove the mode.
     */
    public void setSchemaExportMode(final Schema schema, final SchemaExportMode schemaExportMode) {
        final ElementIdentifier schemaIdentifier = new ElementIdentifier(schema);
        // A null mode removes the schema's entry, so the global mode applies again.
        if (schemaExportMode != null) {
            _schemaExportModes.put(schemaIdentifier, schemaExportMode);
        } else {
            _schemaExportModes.remove(schemaIdentifier);
        }
    }

    Map<ElementIdentifier, SchemaExportMode> getSchemaExportModes() {
        return _schemaExportModes;
    }

    /**
     * Returns the mode used for the gid mapping of the specified schema; the mapping of a syncable
     * schema is exported.
     *
     * @param schema the schema
     * @return the mode
     */
    public SchemaGidMappingExportMode getSchemaGidMappingExportMode(final Schema schema) {
        return SchemaGidMappingExportMode.EXPORT;
    }

    /**
     * Returns whether gids are created for the tables and columns of exported schemas that have none
     * yet; they are, so that every exported table and column can be identified.
     *
     * @return {@code true}
     */
    public boolean getCreateGids() {
        return true;
    }

    /**
     * Sets the export mode of the channel supplement for the specified channel source.
     * 
     * @param channelSource The channel source for which the mode is to set.
     * @param mode The extension export mode, or <code>null</code> to remove the mode.
     */
    public void setChannelExtensionMode(final ChannelSourceProvider channelSource, final ChannelExtensionMode mode) {
        // Keyed by an identifier of the channel source; a null mode removes the entry and restores
        // the global default.
        final ElementIdentifier schemaIdentifier = new ElementIdentifier(channelSource);
        if (mode != null) {
            _channelExtensionModes.put(schemaIdentifier, mode);
        } else {
            _channelExtensionModes.remove(schemaIdentifier);
        }
    }

    public Map<ElementIdentifier, ChannelExtensionMode> getChannelExtensionModes() {
        return _channelExtensionModes;
    }

    /**
     * Sets the channel supplement for the specified user template set.
     * 
     * @param templateSet The user template set.
     * @param extension The channel supplement, or <code>null</code> to remove it.
     */
    public void setChannelUserExtension(final TemplateSet templateSet, final String extension) {
        // A non-null extension with a null templateSet throws NullPointerException. A null
        // extension with a null templateSet does nothing.
        if (extension != null) {
            _channelUserExtensions.put(templateSet.getUid(), extension);
        } else if (templateSet != null) {
            _channelUserExtensions.remove(templateSet.getUid());
        }
    }

    public Map<String, String> getChannelUserExtensions() {
        return _channelUserExtensions;
    }

    /**
     * Adds an entity to the export.
     * @param schema The schema the entity belongs to, not <code>null</code>.
     * @param entity The entity to export, not <code>null</code>.
     */
    public void addExportEntity(final Schema schema, final Entity entity) {
        // Rejects entities whose type is not among the schema's entity types, before any map entry
        // is created, so a failed call leaves the parameters unchanged.
        if (!schema.getOrSchema().getEntityTypes().contains(entity.getEntityType())) {
            throw new IllegalArgumentException("Entity " + ExportUtil.getEntityLogString(entity)
                    + " is not a entity of schema '" + schema.getUid() + "'.");
        }
        final ElementIdentifier schemaIdentifier = new ElementIdentifier(schema);
        Collection<EntityIdentifier> entities = _exportEntities.get(schemaIdentifier);
        if (entities == null) {
            entities = new ArrayList<EntityIdentifier>();
            _exportEntities.put(schemaIdentifier, entities);
        }
        final EntityIdentifier entityIdentifier = new EntityIdentifier(entity);
        // Linear contains check on a list keeps each entity unique per schema; cost grows with the
        // number of entities added.
        if (!entities.contains(entityIdentifier)) {
            entities.add(entityIdentifier);
        }
    }

    Map<ElementIdentifier, Collection<EntityIdentifier>> getExportEntities() {
        return _exportEntities;
    }

    /**
     * Returns whether to compute or use a checksum.
     *
     * @return Whether to compute or use a checksum.
     */
    public boolean useChecksum() {
        return _checksum;
    }

    /**
     * Set whether to compute or use a checksum.
     *
     * @param useChecksum Whether to compute or use a checksum.
     */
    public void setUseChecksum(final boolean useChecksum) {
        _checksum = useChecksum;
    }

}
