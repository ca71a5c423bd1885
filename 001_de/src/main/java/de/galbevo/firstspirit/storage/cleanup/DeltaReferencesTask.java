/*
 * Chooses reference files for one id that later files make unneeded, for base types that
 * RejectFileHandler.isDeltaReference accepts. clean groups files at or below getMinRevision() by
 * exact type and replays each group in order, resetting the reference set on a complete file and
 * applying added and deleted refs for a delta. It tracks how many leading files can go.
 * loadReference reads and parses one file through the repository manager.
 */
package de.galbevo.firstspirit.storage.cleanup;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.server.reference.RefDTO;
import de.galbevo.firstspirit.server.reference.ReferenceUtil;
import de.galbevo.firstspirit.server.reference.ReferencesDTO;
import de.galbevo.firstspirit.storage.FileHandle;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

/**
 * Repository cleanup task for obsolete reference files.
 */
class DeltaReferencesTask extends AbstractRepositoryCleanUpTask {

  private static final Class<?> LOGGER = DeltaReferencesTask.class;

  DeltaReferencesTask(final RepositoryCleaner cleaner) {
    super(cleaner);
  }

  @Override
  public Collection<FileHandle> clean(final long id, final TypeRevisionInfo typeRevisions, final IdFiles files) {
    final HashSet<FileHandle> toDelete = new HashSet<>();
    final RepositoryManager repositoryManager = getManagerProvider().getManager(RepositoryManager.class);
    for (final Type baseType : files.getBaseTypes()) {
      if (RejectFileHandler.isDeltaReference(baseType)) {
        final Map<Type, LinkedList<FileHandle>> refType2Files = new HashMap<Type, LinkedList<FileHandle>>();
        for (final FileHandle file : files.getBaseTypeFiles(baseType)) {
          // Files newer than the minimum revision never enter a group, so they are always kept.
          if (file.getRevisionId() <= getMinRevision()) {
            final Type type = file.getType();
            LinkedList<FileHandle> sameTypeFiles = refType2Files.get(type);
            if (sameTypeFiles == null) {
              sameTypeFiles = new LinkedList<FileHandle>();
              refType2Files.put(type, sameTypeFiles);
            }

            sameTypeFiles.add(file);
          }
        }

        for (final LinkedList<FileHandle> refFiles : refType2Files.values()) {
          final HashSet<RefDTO> refs = new HashSet<RefDTO>();
          // Count of leading files to delete. It never decreases, because a complete file at i
          // sets i and an empty set at i sets i + 1.
          int deleteIndex = 0;
          int i = 0;
          for (final FileHandle file : refFiles) {
            final ReferencesDTO ref;
            try {
              ref = loadReference(repositoryManager, getProjectId(), file);
            } catch (IOException e) {
              // A file that cannot be read ends the replay, so it and all later files are kept.
              break;
            }
            // A null result, meaning no content stream, is skipped, but i still advances so
            // indices match the list.
            if (ref != null) {
              // A complete file replaces all earlier state, so every file before it becomes
              // deletable.
              if (ref.isComplete()) {
                refs.clear();
                refs.addAll(Arrays.asList(ref.getRefs()));
                deleteIndex = i;
              } else {
                refs.addAll(Arrays.asList(ref.getAddedRefs()));
                refs.removeAll(Arrays.asList(ref.getDeletedRefs()));
              }

              // When the replayed set is empty, this file and all before it add nothing. Example:
              // complete{a}, +b, complete{c}, -c gives deleteIndex 4, so all four go; +a,
              // complete{a,b}, +c drops only the first.
              if (refs.isEmpty()) {
                deleteIndex = i + 1;
              }
            }

            i++;
          }

          if (deleteIndex > 0) {
            toDelete.addAll(refFiles.subList(0, deleteIndex));
          }
        }
      }
    }

    return toDelete;
  }

  /**
   * Returns null when there is no content stream. A read or parse error is logged and rethrown to
   * end the caller's replay, and the stream is closed on every path.
   */
  private static ReferencesDTO loadReference(final RepositoryManager repositoryManager, final long projectId,
                                             final FileHandle file) throws IOException {
    InputStream in = null;
    try {
      in = repositoryManager.getContentStream(projectId, file.getRevisionId(), file.getType(), file.getId());
      if (in == null) {
        return null;
      }

      return ReferenceUtil.loadReferences(in, file.getType(), file.getId(), file.getRevisionId());
    } catch (IOException e) {
      Logging.logError("Error loading reference (type=" + file.getType().toDebugString() + ", id=" + file.getId() +
          ", revision=" + file.getRevisionId() + ") - " + e, e, LOGGER);
      throw e;
    } finally {
      IoUtil.safeClose(in);
    }
  }


}
