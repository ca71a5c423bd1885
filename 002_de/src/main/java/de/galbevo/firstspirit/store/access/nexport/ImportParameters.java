package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.firstspirit.store.access.nexport.sync.ElementSyncState;
import de.galbevo.firstspirit.store.access.nexport.sync.GlobalModifiedState;
import de.galbevo.firstspirit.store.access.nexport.sync.GlobalPropertyElement;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Holds the options of one import run; a fresh instance imports entities and has no layer mapper,
 * no revision comment and no global imports.
 */
public class ImportParameters {

    private boolean _importEntities = true;

    private LayerMapper _layerMapper = null;
    private String _revisionComment;

    private final List<GlobalPropertyElement> _globalImports = new ArrayList<GlobalPropertyElement>();

    public LayerMapper getLayerMapper() {
        return _layerMapper;
    }

    public void setLayerMapper(final LayerMapper layerMapper) {
        _layerMapper = layerMapper;
    }

    public boolean getImportEntities() {
        return _importEntities;
    }

    public void setImportEntities(final boolean importEntities) {
        _importEntities = importEntities;
    }

    public String getRevisionComment() {
        return _revisionComment;
    }

    /**
     * Sets the revision comment for the import.
     *
     * @param revisionComment The revision comment to be used for all revisions
     *                        within the import.
     */
    public void setRevisionComment(final String revisionComment) {
        _revisionComment = revisionComment;
    }

    /**
     * Returns the list of global import elements. This list basically defines
     * the set of global artifats to be imported (or excluded) with the export.
     * Additionally this list defines the synchronization state towards the
     * export to import from.
     *
     * @return the list of global import elements
     */
    public List<GlobalPropertyElement> getGlobalImports() {
        // The live list is returned, so changes made by the caller change these parameters
        // directly.
        return _globalImports;
    }

    public void setGlobalImports(final List<GlobalPropertyElement> globalImports) {
        // Clears first and copies the given elements, so later changes to the caller's list are
        // not seen; passing this object's own list would leave it empty.
        _globalImports.clear();
        _globalImports.addAll(globalImports);
    }

    /**
     * Sets the List of GlobalImports in a simple way. The globalImports are
     * simply set, by any constraints, an external modified state is set, and
     * the actual import is simply set as IMPORT_UPDATE.
     *
     * @param globalExports the global import elements to be used with the import
     */
    public void setGlobalImports(final Set<ExportUtil.GlobalExport> globalExports) {
        // Every given export becomes an externally modified element marked IMPORT_UPDATE; an empty
        // set leaves no global imports at all.
        _globalImports.clear();
        for (final ExportUtil.GlobalExport constraint : globalExports) {
            final GlobalModifiedState state = new GlobalModifiedState();
            state.setExternalModified(true);
            final GlobalPropertyElement element = new GlobalPropertyElement(constraint, state);
            element.setSyncState(ElementSyncState.IMPORT_UPDATE);
            _globalImports.add(element);
        }
    }

    public boolean hasGlobalSyncConstraint(final ElementSyncState syncState) {
        for (final GlobalPropertyElement element : _globalImports) {
            // Calls equals on the element's state, so an element whose sync state is null throws
            // here.
            if (element.getSyncState().equals(syncState)) {
                return true;
            }
        }
        return false;
    }

    public Set<ExportUtil.GlobalExport> getGlobalSyncConstraints(final ElementSyncState syncState) {
        // The result is an EnumSet, so a constraint held by several matching elements appears
        // once.
        final Set<ExportUtil.GlobalExport> result = EnumSet.noneOf(ExportUtil.GlobalExport.class);
        for (final GlobalPropertyElement element : _globalImports) {
            if (element.getSyncState().equals(syncState)) {
                result.add(element.getConstraint());
            }
        }
        return result;
    }
}
