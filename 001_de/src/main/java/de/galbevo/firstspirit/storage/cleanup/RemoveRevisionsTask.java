/*
 * For one id, hands each base type's files to addDeleteFiles together with a minimum revision.
 * That minimum is the base type's own revision from typeRevisions when one is recorded, and the
 * element's general minimum otherwise. Delta reference types are skipped, and reserved fixed ids
 * return null.
 */
package de.galbevo.firstspirit.storage.cleanup;

import de.galbevo.firstspirit.storage.FileHandle;
import de.galbevo.storage.File;
import de.galbevo.storage.Type;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

class RemoveRevisionsTask extends AbstractRepositoryCleanUpTask {

    RemoveRevisionsTask(RepositoryCleaner cleaner) {
        super(cleaner);
    }

    @Override
    public Collection<FileHandle> clean(long id, TypeRevisionInfo typeRevisions, IdFiles files) {
        // Preserve files with reserved fixed IDs.
        if (File.ALL_FIXED_IDS.contains(id)) {
            return null;
        }
        List<FileHandle> toDelete = new LinkedList<>();
        for (Type baseType : files.getBaseTypes()) {
            if (RejectFileHandler.isDeltaReference(baseType)) {
                continue;
            }
            long minRevision;
            // A per-type revision takes precedence over the element-wide minimum.
            if (typeRevisions.containsBaseType(baseType)) {
                minRevision = typeRevisions.getBaseTypeRevisionId(baseType);
            } else {
                minRevision = typeRevisions.getMinRevision();
            }
            addDeleteFiles(minRevision, toDelete, files.getBaseTypeFiles(baseType));
        }
        return toDelete;
    }
}
