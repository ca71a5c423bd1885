/*
 * Scans an id range of one project for stored files whose content repeats the file delivered just
 * before them for the same id and type, and deletes each repeat unless reportOnly is set. For
 * every id and type, a repository iteration feeds an anonymous listener. The listener compares
 * each file with a reference kept in _lastFile and _lastLength, and reset() clears that reference
 * between iterations. The number of duplicates and their total bytes are returned as a pair.
 */
package de.galbevo.firstspirit.storage.cleanup;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.File;
import de.galbevo.storage.FileListener;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class DuplicateStorageFileCleaner {
  private long _projectId;
  private ServerRepositoryManager _repositoryManager;
  private final static Class<DuplicateStorageFileCleaner> LOGGER = DuplicateStorageFileCleaner.class;
  /**
   * These counters are fields that cleanUp never resets, so a second call on the same instance
   * returns totals that include earlier runs.
   */
  private long _fileCount;
  private long _byteCount;

  private long _lastLength = -1;
  private File _lastFile = null;

  public DuplicateStorageFileCleaner(ServerConnection managerProvider, long projectId) {
    _repositoryManager = managerProvider.getManager(ServerRepositoryManager.class);
    _projectId = projectId;
  }

  public Pair<Long, Long> cleanUp(boolean reportOnly, boolean scanFixIds, boolean scanInternalFiles, long startId, long endId) throws IOException {
    Logging.logInfo("starting duplicate storage cleanup [project=" + _projectId +
      ", reportOnly=" + reportOnly +
      ", scanFixIds=" + scanFixIds +
      ", startId=" + startId +
      ", endId=" + endId +
      ']', LOGGER);

    // A reversed range is swapped, so startId 10 and endId 5 scan ids 5 through 10.
    if (startId > endId) {
      long newStartId = endId;
      endId = startId;
      startId = newStartId;
    }

    final long idCount = endId - startId;
    // Progress is logged less often for larger ranges: an idCount of 50 logs every id, 500 every
    // 10th, 5000 every 100th and 20000 every 1000th.
    int logFrequence = 1000;
    if (idCount < 10000) {
      logFrequence = 100;

      if (idCount < 1000) {
        logFrequence = 10;
      }

      if (idCount < 100) {
        logFrequence = 1;
      }
    }

    long counter = 0;
    for (long id = startId; id <= endId; ++id) {
      // On interruption the scan stops, but it still logs and returns the counts gathered so far.
      if (Thread.currentThread().isInterrupted()) {
        Logging.logError("clean up interrupted", LOGGER);
        break;
      }

      ++counter;
      if (counter % logFrequence == 0) {
        Logging.logInfo("cleanUp (p=" + _projectId + ") processing id " + counter + '/' + idCount, LOGGER);
      }

      final long currentId = id;
      // Ids in File.ALL_FIXED_IDS are skipped unless scanFixIds is set.
      if (scanFixIds || !File.ALL_FIXED_IDS.contains(currentId)) {
        for (Type type : Types.getAllTypes()) {
          if (!scanInternalFiles && Types.isInternal(type)) {
            continue;
          }

          _repositoryManager.iterateFiles(_projectId, id, type, new FileListener() {
            @Override
            public boolean nextFile(File file) throws IOException {
              if (file.getId() != currentId) {
                // Throwing here stops the iteration before a file with an unexpected id can be
                // compared or deleted.
                throw new IllegalStateException("Unexpected file id, " + file.getId() + " is not deleted!");
              }

              long length = _repositoryManager.getLength(_projectId, file);

              if (_lastFile != null) {
                if (_lastFile.getType().equals(file.getType())) {
                  // Lengths are checked first, so content streams are opened only for candidates.
                  // The reference stays unchanged, so each file in a run of identical files is
                  // compared with the first of them.
                  if (_lastLength == length && equalsContent(_lastFile, file, length)) {
                    final String msg = "found duplicate file content [" + _lastFile + '(' + _lastLength + ") == " + file + " (" + length + ']';
                    if (reportOnly) {
                      Logging.logInfo(msg, LOGGER);
                    } else {
                      Logging.logDebug(msg, LOGGER);
                    }

                    ++_fileCount;
                    _byteCount += length;
                    if (!reportOnly) {
                      _repositoryManager.deleteFile(_projectId, file);
                    }
                  } else {
                    // A different length or content makes this file the new reference.
                    _lastFile = file;
                    _lastLength = length;
                  }
                } else {
                  // A type change clears the reference without storing this file, so the next file
                  // delivered becomes the new reference.
                  reset();
                }
              } else {
                _lastFile = file;
                _lastLength = length;
              }
              return true;
            }
          });


          // Clearing after each type keeps the last file of one iteration out of the next one's
          // comparisons.
          reset();
        }
      }
    }

    Logging.logInfo("clean up finished - found " + _fileCount + " files with duplicate/obsolete content (" + _byteCount + " bytes)", LOGGER);
    return Pair.create(_fileCount, _byteCount);
  }

  private void reset() {
    _lastFile = null;
    _lastLength = -1;
  }


  /**
   * Compares two revisions chunk by chunk through their content streams, returns false when the
   * first stream is null, and closes both streams afterwards.
   */
  private boolean equalsContent(File lastFile, File currentFile, long length) throws IOException {
    InputStream lastIn = _repositoryManager.getContentStream(_projectId, lastFile.getRevisionId(), lastFile.getType(), lastFile.getId());
    InputStream currentIn = _repositoryManager.getContentStream(_projectId, currentFile.getRevisionId(), currentFile.getType(), currentFile.getId());

    boolean equals = false;
    if (lastIn != null) {
      try {
        // buffers need at least one byte, otherwise readNBytes() returns 0 before the stream ends
        byte[] lastBuffer = new byte[length < 1024 ? (int) Math.max(length, 1) : 1024];
        byte[] currentBuffer = new byte[length < 1024 ? (int) Math.max(length, 1) : 1024];

        int lastRead, currentRead;
        while (true) {
          lastRead = lastIn.readNBytes(lastBuffer, 0, lastBuffer.length);
          currentRead = currentIn.readNBytes(currentBuffer, 0, currentBuffer.length);
          if (lastRead == 0 && currentRead == 0) {
            equals = true;
            break;
          }

          if (lastRead != currentRead) {
            break;
          }

          // Both reads filled the same number of bytes, and earlier chunks matched, so any bytes
          // past the count agree as well and whole buffers can be compared.
          if (!Arrays.equals(currentBuffer, lastBuffer)) {
            break;
          }
        }
      } finally {
        lastIn.close();
        currentIn.close();
      }
    }
    return equals;
  }

}
