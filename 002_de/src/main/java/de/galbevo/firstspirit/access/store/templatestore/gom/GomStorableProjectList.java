/*
 * Adds to the inherited element mappings so that LOCAL and REMOTE tags inside a project list are
 * read as storable local and remote entries.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import java.util.Map;

/**
 * A GOM element for project-based type and source folder restrictions.
 */
public class GomStorableProjectList extends AbstractGomProjectList {

    private static final long serialVersionUID = 1L;

    @Override
    public Map<String, Class<? extends GomElement>> getGomElementMappings() {
        final Map<String, Class<? extends GomElement>> mappings = super.getGomElementMappings();
        // The map returned by the superclass is extended in place and returned, so this relies on
        // it being mutable.
        mappings.put(GomStorableLocalProjectEntry.TAG, GomStorableLocalProjectEntry.class);
        mappings.put(GomStorableRemoteProjectEntry.TAG, GomStorableRemoteProjectEntry.class);
        return mappings;
    }
}
