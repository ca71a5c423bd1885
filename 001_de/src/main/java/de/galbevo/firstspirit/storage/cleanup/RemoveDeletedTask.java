/*
 * Picks the stored files of one id for deletion when the element's current state is deleted. If
 * the element cannot be reached in a release and none of its handles has a revision at or above
 * getMinRevision(), every handle is returned. Otherwise each non-delta base type is trimmed
 * through addDeleteFiles, using that type's own revision as the threshold. Reserved fixed ids
 * return null, and an element whose current state is not deleted gets an empty list.
 */
package de.galbevo.firstspirit.storage.cleanup;

import de.galbevo.firstspirit.manager.ElementEntry;
import de.galbevo.firstspirit.storage.FileHandle;
import de.galbevo.storage.File;
import de.galbevo.storage.Type;

import java.util.Collection;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

class RemoveDeletedTask extends AbstractRepositoryCleanUpTask {

    RemoveDeletedTask(RepositoryCleaner cleaner) {
        super(cleaner);
    }

    @Override
    public Collection<FileHandle> clean(long id, TypeRevisionInfo typeRevisions, IdFiles files) {
        // Preserve files with reserved fixed IDs.
        if (File.ALL_FIXED_IDS.contains(id)) {
            return null;
        }
        List<FileHandle> toDelete = new LinkedList<>();
        if (typeRevisions.isCurrentDeleted()) {
            // Starts as true and is cleared as soon as a reason to keep some revision is found.
            boolean deleteAll = true;
            if (!typeRevisions.isReachableInRelease()) {
                // Scans all handles; a single handle at or above the minimum revision is enough to
                // keep the element's history.
                for (Deque<FileHandle> handles : files.getFiles()) {
                    for (FileHandle handle : handles) {
                        if (handle.getRevisionId() >= getMinRevision()) {
                            deleteAll = false;
                            break;
                        }
                    }
                }
            } else {
                // An element that is still reachable in a release never loses all its files.
                deleteAll = false;
            }
            if (deleteAll) {
                // no revision to preserve
                for (Deque<FileHandle> handles : files.getFiles()) {
                    toDelete.addAll(handles);
                }
            } else {
                for (Type baseType : files.getBaseTypes()) {
                    // Delta reference types are left untouched here.
                    if (RejectFileHandler.isDeltaReference(baseType)) {
                        continue;
                    }
                    long minRevision;
                    // A revision recorded for this base type overrides the general minimum of the
                    // element.
                    if (typeRevisions.containsBaseType(baseType)) {
                        minRevision = typeRevisions.getBaseTypeRevisionId(baseType);
                    } else {
                        minRevision = typeRevisions.getMinRevision();
                    }
                    addDeleteFiles(minRevision, toDelete, files.getBaseTypeFiles(baseType));
                }
            }
        }
        return toDelete;
    }

    @Override
    public ElementEntry.Type getEntryType() {
        return ElementEntry.Type.DELETED;
    }
}
