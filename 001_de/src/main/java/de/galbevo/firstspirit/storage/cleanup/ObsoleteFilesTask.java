/*
 * Deletes redundant files of the reference and store-node types listed in TYPES for one id.
 * removeObsoleteFiles groups the id's files by exact type in sorted order and compares each file
 * with its predecessor. It deletes byte-identical files, empty delta references, and complete
 * references with the same refs as a complete predecessor. Deleted handles are removed from the
 * IdFiles, and their revisions are added to the caller's set; sameContent and loadReference
 * support the reference checks.
 */
package de.galbevo.firstspirit.storage.cleanup;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.server.reference.RefDTO;
import de.galbevo.firstspirit.server.reference.ReferenceUtil;
import de.galbevo.firstspirit.server.reference.ReferencesDTO;
import de.galbevo.firstspirit.storage.FileHandle;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.File;
import de.galbevo.storage.Type;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Task to remove obsolete files (e.g. duplicate reference files).
 */
class ObsoleteFilesTask {

  private static final Class<?> LOGGER = ObsoleteFilesTask.class;

  /**
   * Base types whose files are checked; a TreeSet so the groups are handled in a fixed order.
   */
  private static final SortedSet<Type> TYPES = new TreeSet<>();
  static {
    TYPES.add(Types.REFS_TARGET_REFS);
    TYPES.add(Types.REFS_OUTGOING_BY_ID);
    TYPES.add(Types.REFS_OUTGOING_BY_NAME);
    TYPES.add(Types.REFS_INCOMING_BY_ID);
    TYPES.add(Types.REFS_INCOMING_BY_NAME);
    TYPES.add(Types.REFS_EXTERNAL_REFS);
    TYPES.add(Types.MEDIA_STORE_NODE_PARENT);
    TYPES.add(Types.MEDIA_STORE_NODE_CHILDS);
    TYPES.add(Types.MEDIA_STORE_NODE_RELEASE_PARENT);
    TYPES.add(Types.MEDIA_STORE_NODE_RELEASE_CHILDS);
    TYPES.add(Types.PAGE_STORE_NODE_PARENT);
    TYPES.add(Types.PAGE_STORE_NODE_CHILDS);
    TYPES.add(Types.PAGE_STORE_NODE_RELEASE_PARENT);
    TYPES.add(Types.PAGE_STORE_NODE_RELEASE_CHILDS);
    TYPES.add(Types.SITE_STORE_NODE_PARENT);
    TYPES.add(Types.SITE_STORE_NODE_CHILDS);
    TYPES.add(Types.SITE_STORE_NODE_RELEASE_PARENT);
    TYPES.add(Types.SITE_STORE_NODE_RELEASE_CHILDS);
    TYPES.add(Types.GLOBAL_STORE_NODE_PARENT);
    TYPES.add(Types.GLOBAL_STORE_NODE_CHILDS);
    TYPES.add(Types.GLOBAL_STORE_NODE_RELEASE_PARENT);
    TYPES.add(Types.GLOBAL_STORE_NODE_RELEASE_CHILDS);
    TYPES.add(Types.TEMPLATE_STORE_NODE_PARENT);
    TYPES.add(Types.TEMPLATE_STORE_NODE_CHILDS);
    TYPES.add(Types.TEMPLATE_STORE_NODE_RELEASE_PARENT);
    TYPES.add(Types.TEMPLATE_STORE_NODE_RELEASE_CHILDS);
    TYPES.add(Types.CONTENT_STORE_NODE_PARENT);
    TYPES.add(Types.CONTENT_STORE_NODE_CHILDS);
    TYPES.add(Types.CONTENT_STORE_NODE_RELEASE_PARENT);
    TYPES.add(Types.CONTENT_STORE_NODE_RELEASE_CHILDS);
    TYPES.add(Types.REFS_BROKEN_NAMES);
  }

  private final RepositoryCleaner _cleaner;

  ObsoleteFilesTask(final RepositoryCleaner cleaner) {
    _cleaner = cleaner;
  }

  /**
   * Remove obsolete files.
   *
   * @param idFiles The file handles for an id.
   * @param deleteRevisions Collects the revisions of deleted files.
   */
  void removeObsoleteFiles(final IdFiles idFiles, final Set<Long> deleteRevisions) {
    final SortedMap<Type, LinkedList<FileHandle>> type2Files = new TreeMap<>();
    for (final Type refType : TYPES) {
      for (final FileHandle file : idFiles.getBaseTypeFiles(refType)) {
        final LinkedList<FileHandle> sameTypeFiles = type2Files.computeIfAbsent(file.getType(), k -> new LinkedList<>());
        sameTypeFiles.add(file);
      }
    }

    final long projectId = _cleaner.getProjectId();
    final RepositoryManager repositoryManager = _cleaner.getManagerProvider().getManager(RepositoryManager.class);
    // An IOException is logged and ends only the current type, so earlier deletions stay and the
    // other types are still handled.
    for (final Map.Entry<Type, LinkedList<FileHandle>> entry : type2Files.entrySet()) {
      try {
        byte[] lastContent = null;
        for (final FileHandle handle : entry.getValue()) {
          final byte[] content = repositoryManager.getContent(projectId, handle.getRevisionId(),
              handle.getType(), handle.getId());
          boolean delete = false;
          // Byte equality applies to every listed type; the reference rules below apply only when
          // Types.isReference holds.
          if ((lastContent != null) && Arrays.equals(lastContent, content)) {
            // current file has same content as previous file
            delete = true;
          } else if (Types.isReference(entry.getKey())) {
            final ReferencesDTO ref = loadReference(handle, content);
            if (ref != null) {
              // A delta with no references changes nothing, whatever comes before it.
              if (ref.isDelta() && !ref.hasReferences()) {
                // empty delta reference
                delete = true;
              } else if ((lastContent != null) && ref.isComplete()) {
                // check if file is the same as previous file

                final ReferencesDTO lastRef = loadReference(handle, lastContent);
                if (lastRef != null) {
                  // Both files must be complete, so a complete file after a delta is kept even
                  // with equal refs.
                  if (lastRef.isComplete() && sameContent(ref, lastRef)) {
                    delete = true;
                  }
                }
              }
            }
          }

          // Removing the handle from idFiles keeps later tasks for this id from seeing it. The
          // revision is recorded only when getFile finds the file.
          if (delete) {
            idFiles.remove(handle);
            final File file = repositoryManager.getFile(projectId, handle.getRevisionId(),
                handle.getType(), handle.getId());
            if (file != null) {
              repositoryManager.deleteFile(projectId, file);
              deleteRevisions.add(file.getRevisionId());
            }
          }

          // Updated after deleted files as well, so each file is compared with its direct
          // predecessor in the list.
          lastContent = content;
        }
      } catch (IOException e) {
        Logging.logError("Error accessing " + entry.getKey().toDebugString() + " files - " + e, e, LOGGER);
      }
    }
  }

  /**
   * Same length and every ref of second found in first; for example {a, b} and {b, a} match, and
   * two empty arrays match.
   */
  private boolean sameContent(final ReferencesDTO first, final ReferencesDTO second) {
    if (first.getRefs().length != second.getRefs().length) {
      return false;
    }

    if (first.getRefs().length == 0) {
      return true;
    }

    final HashSet<RefDTO> setFirst = new HashSet<>(Arrays.asList(first.getRefs()));
    for (final RefDTO refFromSecond : second.getRefs()) {
      if (!setFirst.contains(refFromSecond)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Null content gives null. A parse error is logged and also gives null, so that file is judged
   * only by byte equality.
   */
  private static ReferencesDTO loadReference(final FileHandle file, final byte[] content) {
    try {
      if (content == null) {
        return null;
      }

      return ReferenceUtil.loadReferences(new ByteArrayInputStream(content), file.getType(), file.getId(),
          file.getRevisionId());
    } catch (IOException e) {
      Logging.logError("Error loading reference (type=" + file.getType().toDebugString() + ", id=" + file.getId() +
          ", revision=" + file.getRevisionId() + ") - " + e, e, LOGGER);
      return null;
    }
  }
}
