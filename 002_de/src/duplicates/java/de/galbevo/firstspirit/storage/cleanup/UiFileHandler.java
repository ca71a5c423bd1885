/*
 * Decides whether a UI file revision can be dropped and, if so, lists the repository files to
 * delete for it. The revision's content string drives the choice. Empty content or a trailing
 * "\n-" marks it for deletion at once. A trailing "\n-1" triggers a lookup of the element named on
 * the first line, in its store at that revision. Only when deletion is chosen does an iteration
 * over the file's id, type and revision collect the handles, each with its stored length.
 */
package de.galbevo.firstspirit.storage.cleanup;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;
import de.galbevo.firstspirit.storage.DummyRevision;
import de.galbevo.firstspirit.storage.FileHandle;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.File;
import de.galbevo.storage.FileListener;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

class UiFileHandler implements RevisionFileHandler {
  public boolean accept(FileHandle file) {
    return Types.isUi(file.getType());
  }

  public Collection<FileHandle> getDeleteFiles(CleanUpContext context, FileHandle file) throws IOException {
    final long projectId = context.getCleanUpParameters().getProjectId();
    final ServerRepositoryManager repositoryManager = context.getManagerProvider().getManager(ServerRepositoryManager.class);
    String content = repositoryManager.getContentString(projectId, file.getRevisionId(), file.getType(), file.getId());

    boolean delete = false;
    if (content != null) {
      if (content.isEmpty() || content.endsWith("\n-")) {
        delete = true;
      } else if (isPossiblyUnusedIdentifier(content)) {
        final Store.Type storeType = Types.getStoreType(file.getType());
        // The first line is parsed as the element id, so "12\n-1" yields 12, while a non-numeric
        // or empty first line yields -1.
        long elementId = getElementId(content);

        // Without a store type or a parseable id, the element cannot be looked up, so the else
        // branch marks the file for deletion.
        if (storeType != null && elementId != -1) {
          try {
            DummyRevision revision = new DummyRevision(file.getRevisionId(), "UiFileHandler", "UI file '" + file.getType().toDebugString() + "' revision " + file.getRevisionId() + " cleanup");
            StoreManager storeManager = context.getManagerProvider().getManager(StoreManager.class);

            // The element is fetched as of this file's revision; a null result and an
            // ElementNotFoundException both lead to deletion.
            if (storeManager.getElement(revision, projectId, storeType.getName(), elementId, true) == null) {
              delete = true;
            }
          } catch (ElementNotFoundException e) {
            delete = true;
          }
        } else {
          delete = true;
        }
      }
    }

    if (delete) {
      UiFileListener listener = new UiFileListener(repositoryManager, projectId);
      repositoryManager.iterateFiles(projectId, file.getId(), file.getType(), file.getRevisionId(), false, false, listener);
      return listener.getDeleteFiles();
    }
    // Null, not an empty collection, means nothing to delete; this covers null content and content
    // that matches none of the checks.
    return null;
  }

  private boolean isPossiblyUnusedIdentifier(final String content) {
    return content.endsWith("\n-1");
  }

  private static long getElementId(final String uiFileContent) {
    final int newlineIndex = uiFileContent.indexOf('\n');
    if (newlineIndex != -1) {
      try {
        return Long.parseLong(uiFileContent.substring(0, newlineIndex));
      } catch (NumberFormatException e) {
        // ignore
      }
    }
    return -1L;
  }

  private static final class UiFileListener implements FileListener {
    private final ServerRepositoryManager _repositoryManager;
    private final long _projectId;
    private final Set<FileHandle> _deleteFiles;

    private UiFileListener(final ServerRepositoryManager repositoryManager, final long projectId) {
      _repositoryManager = repositoryManager;
      _projectId = projectId;
      _deleteFiles = new HashSet<FileHandle>();
    }

    public Set<FileHandle> getDeleteFiles() {
      return _deleteFiles;
    }

    /**
     * Handles go into a HashSet, so equal handles are kept once; returning true keeps the
     * iteration going over every matching file.
     */
    public boolean nextFile(File file) throws IOException {
      _deleteFiles.add(new FileHandle(file, _repositoryManager.getLength(_projectId, file)));
      return true;
    }
  }
}
