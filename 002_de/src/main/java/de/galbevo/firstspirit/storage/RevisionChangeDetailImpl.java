/*
 * Base for change details: subclasses must write themselves through save, and by default they
 * report no elements and ignore ID mappings on import.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.common.util.Dict;
import de.galbevo.firstspirit.access.store.BasicElementInfo;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

/**
 * Base implementation of all change detail implementations.
 */
abstract class RevisionChangeDetailImpl implements RevisionChangeDetail {

    private static final long serialVersionUID = 1L;

    public abstract void save(DataOutput out) throws IOException;

    public Collection<BasicElementInfo> getElements() {
        // Collections.emptySet() is immutable, so callers must not add to the result.
        return Collections.emptySet();
    }

    public void importChangeDetail(final Dict<Long, Long> idMapping) {
    }

}
